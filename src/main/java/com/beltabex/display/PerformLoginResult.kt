/*
 * Forwards the credentials to the API client login, the same call as the auto-login helper.
 */
package com.beltabex.display

private suspend fun MainActivity.performLoginResult(username: String, passcode: String): ApiClient.LoginResult =
    apiClient.login(username, passcode)
