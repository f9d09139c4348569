package com.dradedex.app.data.remote

import android.content.Context

/** The image generation client. */
class ImageClient(private val context: Context)
