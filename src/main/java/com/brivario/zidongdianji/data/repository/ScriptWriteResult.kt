/*
 * Outcome of a script write: success carries the script id, each other case a failure reason.
 */
package com.brivario.zidongdianji.data.repository

/** 脚本写操作结果。 */
sealed class ScriptWriteResult {
    data class Success(val scriptId: Long) : ScriptWriteResult()
    data object DuplicateName : ScriptWriteResult()
    data object NotFound : ScriptWriteResult()
    data object EmptyName : ScriptWriteResult()
}
