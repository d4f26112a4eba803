/*
 * Lists the two account-screen modes, log in and register, each with its display title.
 */
package com.garvefen.kankan.feature.account

enum class LoginTab(val title: String) { LOGIN("登录"), REGISTER("注册") }
