/*
 * Shows a short toast for the PNG export outcome, with a success or failure prefix before msg
 * chosen by ok.
 */
package com.dradedex.app

import android.content.Context
import android.widget.Toast

internal class CharacterExportPngToast(private val context: Context) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        Toast.makeText(context, if (ok) "已导出: $msg" else "导出失败: $msg", Toast.LENGTH_SHORT).show()
    }
}
