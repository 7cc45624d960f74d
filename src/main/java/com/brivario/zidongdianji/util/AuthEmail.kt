package com.brivario.zidongdianji.util

/** 邮箱格式粗校验：本地部分@域名.后缀。 */
object AuthEmail {
    private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    fun isValid(email: String): Boolean = EMAIL.matches(email.trim())
}
