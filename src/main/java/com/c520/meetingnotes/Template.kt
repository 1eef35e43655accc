package com.c520.meetingnotes

/** 一個範本：名稱與範本文字（一行一段，見 [Templates.parse]）。 */
data class Template(val name: String, val spec: String)
