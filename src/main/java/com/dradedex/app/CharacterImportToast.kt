/*
 * Shows a short toast where msg appears unchanged on success and behind a failure prefix
 * otherwise.
 */
package com.dradedex.app

import android.content.Context
import android.widget.Toast

internal class CharacterImportToast(private val context: Context) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        Toast.makeText(context, if (ok) msg else "导入失败: $msg", Toast.LENGTH_SHORT).show()
    }
}
