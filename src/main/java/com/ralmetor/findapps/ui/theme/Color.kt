package com.ralmetor.findapps.ui.theme

import androidx.compose.ui.graphics.Color

// Dark background under the white texts, and the status and navigation bars.
val bgColor = Color(0xFF1E2129)

// Light accents that read on bgColor: 同意 and the consent link, the about link and highlights.
val agreeColor = Color(0xFF8BC34A)
val themeColor = Color(0xFF64B5F6)

// Mid grey behind the white 退出 label, set apart from 同意.
val exitColor = Color(0xFF5A5F6B)
