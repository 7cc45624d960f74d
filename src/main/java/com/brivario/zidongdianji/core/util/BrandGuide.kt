package com.brivario.zidongdianji.core.util

/** 品牌对应的权限操作指引（步骤化） */
data class BrandGuide(
    val brand: String,
    val title: String,
    val steps: List<String>
)
