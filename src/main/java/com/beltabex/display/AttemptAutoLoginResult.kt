/*
 * Logs in through the activity's API client and returns its login result unchanged.
 */
package com.beltabex.display

private suspend fun MainActivity.attemptAutoLoginResult(username: String, passcode: String): ApiClient.LoginResult =
    apiClient.login(username, passcode)
