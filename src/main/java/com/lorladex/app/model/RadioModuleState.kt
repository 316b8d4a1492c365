package com.lorladex.app.model

/** What the radio module is doing, as RadioStateMonitor derives it. */
enum class RadioModuleState { STANDBY, RECEIVE, TRANSMIT }
