package com.brivario.zidongdianji.util

/** 中国大陆手机号：11 位，1 开头、第二位 3～9。 */
object AuthPhone {
    private val CHINA_MOBILE = Regex("^1[3-9]\\d{9}$")

    fun isChinaMobile(phone: String): Boolean = CHINA_MOBILE.matches(phone.trim())
}
