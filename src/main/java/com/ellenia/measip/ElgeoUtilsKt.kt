package com.ellenia.measip

/**
 * Must match the literal "front" default that MeasurementSettingsActivity passes when it reads
 * sync_type.
 */
const val defaultSyncType = "front"
/**
 * Must match the literal "automatic" default that MeasurementSettingsActivity passes when it reads
 * sync_mode.
 */
const val defaultSyncMode = "automatic"
const val defaultRangeSelection = "automatic"
const val defaultMeausurementStep = "10"
const val defaultTimp = 1

const val defaultPKA = 50.0f
const val defaultPKB = 60.0f
const val defaultPKM = 240.0f
const val defaultPKN = 280.0f
/**
 * One default is shared by all four PR keys.
 */
const val defaultPR = 1.0f

/**
 * adr_array and adr_Nac share 0x3F91, so the array block begins at Nac.
 */
const val adr_array = 0x3F91
const val adr_Nac = 0x3F91
const val adr_NpointI = 0x3F92
const val adr_NpointP = 0x3F93
const val adr_Uaccum = 0x3F94
const val adr_Ne = 0x3F95
const val adr_Ns = 0x3F96
const val adr_NidleI = 0x3F97
const val adr_NidleP = 0x3F98
const val adr_Nse = 0x3F9A
const val adr_NintrI = 0x3FA1
const val adr_NintrP = 0x3FA2
const val adr_Timp = 0x3FA4
const val adr_Upmax = 0x3FA5
const val adr_BufUmax = 0x3FA6
const val adr_Kcomp = 0x3FA7
const val adr_KshiftI = 0x3FAA
const val adr_KshiftP = 0x3FAB
const val adr_KshiftC = 0x3FAC
const val adr_Tperiod = 0x3FAD
const val adr_Tscale = 0x3FAE
const val adr_Ucur = 0x3FAF
const val adr_NmeasC = 0x3FB0
const val adr_Ucomp = 0x3FB2
const val adr_SignComp = 0x3FB3
const val adr_U1sign = 0x3FB9
const val adr_vsync = 0x3FB7
const val adr_Umax = 0x3FB4
const val adr_N2Timp = 0x3FC5
const val adr_NintrSync = 0x3FCC
const val adr_method = 0x3FBC
const val adr_range = 0x3FBD
const val adr_filtr = 0x3FBF
const val adr_shorting = 0x3FC0
const val adr_temregim = 0x3FC1
const val adr_rangeP = 0x3FC2
const val adr_Unull = 0x3FC3
const val adr_rangeC = 0x3FC4
const val Kdac = 32
const val adr_auto = 0x3FC8
const val adr_subr_measucur = 0x3FCA
const val adr_subr_compcommand = 0x3FCB

const val NpointPMax = 32
