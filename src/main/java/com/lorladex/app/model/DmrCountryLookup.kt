/*
 * Turns a DMR radio ID and a callsign into a display string made of a flag emoji and a country
 * name, using only tables written into the code. lookup is the entry point: it tries the ID's
 * leading digits against mccToCountry and, only if that gives nothing, passes the callsign to
 * callsignFallback. Both helpers are public, keep no state and return null when nothing matches,
 * so they can be called in any order. Only lookup turns a double miss into the fixed text Unknown
 * Country.
 */
package com.lorladex.app.model

/**
 * Offline DMR country lookup — no internet required.
 *
 * For DMR IDs of 1,000,000 and above, the ID with its last four digits dropped
 * is taken as the MCC prefix (e.g. 2505050 → 250 → Russia).
 * Otherwise, or when that prefix is unknown, the callsign prefix is used.
 */
object DmrCountryLookup {

    /**
     * Never returns null: it gives a country from the ID, else a country from the callsign, else
     * the literal Unknown Country. Example: lookup(1234567, "G4ABC") gets prefix 123, which has no
     * entry, so the callsign's G yields United Kingdom.
     */
    fun lookup(dmrId: Int, callsign: String): String {
        // IDs below the threshold, including zero and negative values, skip the ID step and depend
        // on the callsign alone.
        if (dmrId >= 1_000_000) {
            // MCC is the ID without its last four digits, e.g. 2505050 → MCC 250 → Russia
            val mid = dmrId / 10_000
            // Integer division keeps only the leading digits, so a seven-digit ID gives 100 to
            // 999. An eight-digit ID such as 12345678 gives 1234, which matches no branch and
            // falls through to the callsign. The early return leaves the function as soon as a
            // name is found.
            mccToCountry(mid)?.let { return it }
        }
        // Reached when the ID is too small or its prefix has no entry. An empty or unmatched
        // callsign produces Unknown Country, which, unlike every table entry, has no flag.
        return callsignFallback(callsign) ?: "Unknown Country"
    }

    /** Maps 3-digit MID / MCC prefix → friendly country name. */
    fun mccToCountry(mcc: Int): String? = when (mcc) {
        // Each result is a flag emoji, a space and the name, and lookup returns it unchanged. Any
        // code without a branch, such as 203 or a value outside 100 to 999, reaches the else and
        // returns null.
        202 -> "🇬🇷 Greece"
        204 -> "🇳🇱 Netherlands"
        206 -> "🇧🇪 Belgium"
        208 -> "🇫🇷 France"
        212 -> "🇲🇨 Monaco"
        213 -> "🇦🇩 Andorra"
        214 -> "🇪🇸 Spain"
        216 -> "🇭🇺 Hungary"
        218 -> "🇧🇦 Bosnia & Herzegovina"
        219 -> "🇭🇷 Croatia"
        220 -> "🇷🇸 Serbia"
        221 -> "🇽🇰 Kosovo"
        222 -> "🇮🇹 Italy"
        225 -> "🇻🇦 Vatican City"
        226 -> "🇷🇴 Romania"
        228 -> "🇨🇭 Switzerland"
        230 -> "🇨🇿 Czech Republic"
        231 -> "🇸🇰 Slovakia"
        232 -> "🇦🇹 Austria"
        // Several codes share one name, as 234 and 235 do here, so a returned name cannot be
        // traced back to a single code.
        234, 235 -> "🇬🇧 United Kingdom"
        238 -> "🇩🇰 Denmark"
        240 -> "🇸🇪 Sweden"
        242 -> "🇳🇴 Norway"
        244 -> "🇫🇮 Finland"
        246 -> "🇱🇹 Lithuania"
        247 -> "🇱🇻 Latvia"
        248 -> "🇪🇪 Estonia"
        250 -> "🇷🇺 Russia"
        255 -> "🇺🇦 Ukraine"
        257 -> "🇧🇾 Belarus"
        259 -> "🇲🇩 Moldova"
        260 -> "🇵🇱 Poland"
        262, 263 -> "🇩🇪 Germany"
        266 -> "🇬🇮 Gibraltar"
        268 -> "🇵🇹 Portugal"
        270 -> "🇱🇺 Luxembourg"
        272 -> "🇮🇪 Ireland"
        274 -> "🇮🇸 Iceland"
        276 -> "🇦🇱 Albania"
        278 -> "🇲🇹 Malta"
        280 -> "🇨🇾 Cyprus"
        282 -> "🇬🇪 Georgia"
        283 -> "🇦🇲 Armenia"
        284 -> "🇧🇬 Bulgaria"
        286 -> "🇹🇷 Turkey"
        288 -> "🇫🇴 Faroe Islands"
        290 -> "🇬🇱 Greenland"
        292 -> "🇸🇲 San Marino"
        293 -> "🇸🇮 Slovenia"
        294 -> "🇲🇰 North Macedonia"
        295 -> "🇱🇮 Liechtenstein"
        297 -> "🇲🇪 Montenegro"
        302 -> "🇨🇦 Canada"
        308 -> "🇵🇲 Saint Pierre & Miquelon"
        in 310..329 -> "🇺🇸 United States"
        // 330 lies just past the 310 to 329 range, which all maps to United States, so Puerto Rico
        // keeps its own name.
        330 -> "🇵🇷 Puerto Rico"
        334 -> "🇲🇽 Mexico"
        338 -> "🇯🇲 Jamaica"
        340 -> "🇬🇵 Guadeloupe / Martinique"
        342 -> "🇧🇧 Barbados"
        344 -> "🇦🇬 Antigua & Barbuda"
        346 -> "🇰🇾 Cayman Islands"
        348 -> "🇻🇬 British Virgin Islands"
        350 -> "🇧🇲 Bermuda"
        352 -> "🇬🇩 Grenada"
        354 -> "🇲🇸 Montserrat"
        356 -> "🇰🇳 Saint Kitts & Nevis"
        358 -> "🇱🇨 Saint Lucia"
        360 -> "🇻🇨 Saint Vincent"
        362 -> "🇨🇼 Curaçao"
        363 -> "🇦🇼 Aruba"
        364 -> "🇧🇸 Bahamas"
        365 -> "🇦🇮 Anguilla"
        366 -> "🇩🇲 Dominica"
        368 -> "🇨🇺 Cuba"
        370 -> "🇩🇴 Dominican Republic"
        372 -> "🇭🇹 Haiti"
        374 -> "🇹🇹 Trinidad & Tobago"
        376 -> "🇹🇨 Turks & Caicos"
        400 -> "🇦🇿 Azerbaijan"
        401 -> "🇰🇿 Kazakhstan"
        402 -> "🇧🇹 Bhutan"
        404, 405, 406 -> "🇮🇳 India"
        410 -> "🇵🇰 Pakistan"
        412 -> "🇦🇫 Afghanistan"
        413 -> "🇱🇰 Sri Lanka"
        414 -> "🇲🇲 Myanmar"
        415 -> "🇱🇧 Lebanon"
        416 -> "🇯🇴 Jordan"
        417 -> "🇸🇾 Syria"
        418 -> "🇮🇶 Iraq"
        419 -> "🇰🇼 Kuwait"
        420 -> "🇸🇦 Saudi Arabia"
        421 -> "🇾🇪 Yemen"
        422 -> "🇴🇲 Oman"
        424 -> "🇦🇪 United Arab Emirates"
        425 -> "🇮🇱 Israel"
        426 -> "🇧🇭 Bahrain"
        427 -> "🇶🇦 Qatar"
        428 -> "🇲🇳 Mongolia"
        429 -> "🇳🇵 Nepal"
        // These return the same string as 424, so all three codes display the same way.
        430, 431 -> "🇦🇪 United Arab Emirates"
        432 -> "🇮🇷 Iran"
        434 -> "🇺🇿 Uzbekistan"
        436 -> "🇹🇯 Tajikistan"
        437 -> "🇰🇬 Kyrgyzstan"
        438 -> "🇹🇲 Turkmenistan"
        440, 441 -> "🇯🇵 Japan"
        450 -> "🇰🇷 South Korea"
        452 -> "🇻🇳 Vietnam"
        454 -> "🇭🇰 Hong Kong"
        455 -> "🇲🇴 Macau"
        456 -> "🇰🇭 Cambodia"
        457 -> "🇱🇦 Laos"
        460, 461 -> "🇨🇳 China"
        466 -> "🇹🇼 Taiwan"
        470 -> "🇧🇩 Bangladesh"
        472 -> "🇲🇻 Maldives"
        502 -> "🇲🇾 Malaysia"
        505 -> "🇦🇺 Australia"
        510 -> "🇮🇩 Indonesia"
        514 -> "🇹🇱 Timor-Leste"
        515 -> "🇵🇭 Philippines"
        520 -> "🇹🇭 Thailand"
        525 -> "🇸🇬 Singapore"
        528 -> "🇧🇳 Brunei"
        530 -> "🇳🇿 New Zealand"
        537 -> "🇵🇬 Papua New Guinea"
        539 -> "🇹🇴 Tonga"
        540 -> "🇸🇧 Solomon Islands"
        541 -> "🇻🇺 Vanuatu"
        542 -> "🇫🇯 Fiji"
        544 -> "🇦🇸 American Samoa"
        546 -> "🇳🇨 New Caledonia"
        547 -> "🇵🇫 French Polynesia"
        548 -> "🇨🇰 Cook Islands"
        549 -> "🇼🇸 Samoa"
        602 -> "🇪🇬 Egypt"
        603 -> "🇩🇿 Algeria"
        604 -> "🇲🇦 Morocco"
        605 -> "🇹🇳 Tunisia"
        606 -> "🇱🇾 Libya"
        607 -> "🇬🇲 Gambia"
        608 -> "🇸🇳 Senegal"
        609 -> "🇲🇷 Mauritania"
        610 -> "🇲🇱 Mali"
        611 -> "🇬🇳 Guinea"
        612 -> "🇨🇮 Ivory Coast"
        613 -> "🇧🇫 Burkina Faso"
        614 -> "🇳🇪 Niger"
        615 -> "🇹🇬 Togo"
        616 -> "🇧🇯 Benin"
        617 -> "🇲🇺 Mauritius"
        618 -> "🇱🇷 Liberia"
        619 -> "🇸🇱 Sierra Leone"
        620 -> "🇬🇭 Ghana"
        621 -> "🇳🇬 Nigeria"
        622 -> "🇹🇩 Chad"
        624 -> "🇨🇲 Cameroon"
        625 -> "🇨🇻 Cape Verde"
        627 -> "🇬🇶 Equatorial Guinea"
        628 -> "🇬🇦 Gabon"
        630 -> "🇨🇩 DR Congo"
        631 -> "🇦🇴 Angola"
        633 -> "🇸🇨 Seychelles"
        634 -> "🇸🇩 Sudan"
        635 -> "🇷🇼 Rwanda"
        636 -> "🇪🇹 Ethiopia"
        637 -> "🇸🇴 Somalia"
        638 -> "🇩🇯 Djibouti"
        639 -> "🇰🇪 Kenya"
        640 -> "🇹🇿 Tanzania"
        641 -> "🇺🇬 Uganda"
        642 -> "🇧🇮 Burundi"
        643 -> "🇲🇿 Mozambique"
        645 -> "🇿🇲 Zambia"
        646 -> "🇲🇬 Madagascar"
        647 -> "🇷🇪 Réunion"
        648 -> "🇿🇼 Zimbabwe"
        649 -> "🇳🇦 Namibia"
        650 -> "🇲🇼 Malawi"
        651 -> "🇱🇸 Lesotho"
        652 -> "🇧🇼 Botswana"
        653 -> "🇸🇿 Eswatini"
        655 -> "🇿🇦 South Africa"
        702 -> "🇧🇿 Belize"
        704 -> "🇬🇹 Guatemala"
        706 -> "🇸🇻 El Salvador"
        708 -> "🇭🇳 Honduras"
        710 -> "🇳🇮 Nicaragua"
        712 -> "🇨🇷 Costa Rica"
        714 -> "🇵🇦 Panama"
        716 -> "🇵🇪 Peru"
        722 -> "🇦🇷 Argentina"
        724 -> "🇧🇷 Brazil"
        730 -> "🇨🇱 Chile"
        732 -> "🇨🇴 Colombia"
        734 -> "🇻🇪 Venezuela"
        736 -> "🇧🇴 Bolivia"
        738 -> "🇬🇾 Guyana"
        740 -> "🇪🇨 Ecuador"
        742 -> "🇬🇫 French Guiana"
        744 -> "🇵🇾 Paraguay"
        746 -> "🇸🇷 Suriname"
        748 -> "🇺🇾 Uruguay"
        750 -> "🇫🇰 Falkland Islands"
        else -> null
    }

    /** Best-effort country from callsign prefix (used when the DMR ID gives no match). */
    fun callsignFallback(callsign: String): String? {
        // Trimming removes surrounding spaces, and Kotlin's uppercase() does not depend on the
        // device locale. So " dl1abc " becomes DL1ABC before matching and ends at the Germany
        // rule.
        val c = callsign.trim().uppercase()
        // A blank or whitespace-only callsign returns null here, and lookup then reports Unknown
        // Country.
        if (c.isEmpty()) return null
        return when {
            // United Kingdom
            c.startsWith("2E") || c.startsWith("2M") || c.startsWith("2W") ||
            c.startsWith("2I") || c.startsWith("G") || c.startsWith("M") -> "🇬🇧 United Kingdom"
            // Australia
            c.startsWith("VK") -> "🇦🇺 Australia"
            // New Zealand
            c.startsWith("ZL") -> "🇳🇿 New Zealand"
            // Canada
            c.startsWith("VA") || c.startsWith("VE") || c.startsWith("VY") || c.startsWith("VO") -> "🇨🇦 Canada"
            // United States
            c.startsWith("W") || c.startsWith("K") || c.startsWith("N") ||
            (c.startsWith("A") && c.length > 1 && c[1] in 'A'..'L') -> "🇺🇸 United States"
            // South Korea
            c.startsWith("HL") || c.startsWith("DS") || c.startsWith("6K") -> "🇰🇷 South Korea"
            // Germany
            c.startsWith("D") -> "🇩🇪 Germany"
            // France
            c.startsWith("F") -> "🇫🇷 France"
            // Italy
            c.startsWith("I") -> "🇮🇹 Italy"
            // Spain
            c.startsWith("EA") || c.startsWith("EB") || c.startsWith("EC") -> "🇪🇸 Spain"
            // Netherlands
            c.startsWith("PA") || c.startsWith("PB") || c.startsWith("PD") ||
            c.startsWith("PE") || c.startsWith("PH") -> "🇳🇱 Netherlands"
            // Belgium
            c.startsWith("ON") -> "🇧🇪 Belgium"
            // Austria
            c.startsWith("OE") -> "🇦🇹 Austria"
            // Switzerland
            c.startsWith("HB") -> "🇨🇭 Switzerland"
            // Norway
            c.startsWith("LA") || c.startsWith("LB") -> "🇳🇴 Norway"
            // Sweden
            c.startsWith("SM") || c.startsWith("SA") || c.startsWith("SH") -> "🇸🇪 Sweden"
            // Finland
            c.startsWith("OH") -> "🇫🇮 Finland"
            // Denmark
            c.startsWith("OZ") -> "🇩🇰 Denmark"
            // Poland
            c.startsWith("SP") || c.startsWith("SQ") || c.startsWith("SO") -> "🇵🇱 Poland"
            // Ireland
            c.startsWith("EI") -> "🇮🇪 Ireland"
            // Japan
            c.startsWith("JA") || c.startsWith("JH") || c.startsWith("JR") ||
            c.startsWith("JE") || c.startsWith("JF") || c.startsWith("JG") ||
            c.startsWith("JI") || c.startsWith("JJ") || c.startsWith("JK") ||
            c.startsWith("JL") || c.startsWith("JM") || c.startsWith("JN") ||
            c.startsWith("JO") || c.startsWith("JP") || c.startsWith("JQ") ||
            c.startsWith("JS") -> "🇯🇵 Japan"
            // Indonesia
            c.startsWith("YB") || c.startsWith("YC") || c.startsWith("YD") || c.startsWith("YF") -> "🇮🇩 Indonesia"
            // Brazil
            c.startsWith("PY") || c.startsWith("PU") || c.startsWith("PP") ||
            c.startsWith("PR") || c.startsWith("PS") || c.startsWith("PT") -> "🇧🇷 Brazil"
            // Argentina
            c.startsWith("LU") -> "🇦🇷 Argentina"
            // Mexico
            c.startsWith("XE") -> "🇲🇽 Mexico"
            // South Africa
            c.startsWith("ZS") -> "🇿🇦 South Africa"
            else -> null
        }
    }
}
