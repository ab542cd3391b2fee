/*
 * Exposes every ApiService call by delegation and saves a login's token together with an email the
 * caller supplies, not the one in UserInfo.
 */
package com.brivoto.vpn.repo

import com.brivoto.vpn.App
import com.brivoto.vpn.network.ApiFactory
import com.brivoto.vpn.repo.model.UserInfo

class UserRepository(apiService: ApiService = ApiFactory.getApiService()) : ApiService by apiService {

    fun saveAndUpdateAccount(userInfo: UserInfo, email: String) =
        App.app.appPreferences.saveAccount(email, userInfo.token)
}
