package com.galvalia.kaidan.ui.doclist

/** 日期检索区间 */
enum class DatePeriod { ALL, TODAY, LAST_7, THIS_MONTH, LAST_MONTH, CUSTOM }
