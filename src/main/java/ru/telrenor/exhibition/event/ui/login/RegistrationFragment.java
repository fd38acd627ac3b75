/*
 * Reuses the user-settings fragment as a registration form. It gives the base a blank contact
 * marked GUEST, says that no user-info update is needed, and supplies an ApiService created
 * without a token.
 */
package ru.telrenor.exhibition.event.ui.login;

import org.json.JSONObject;

import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.UserRole;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.FragmentUserSettings;

public class RegistrationFragment extends FragmentUserSettings {
    ContactInfo mUser = new ContactInfo(new JSONObject());
    ApiService mApiService = null;

    @Override
    public ContactInfo getUser() {
        // The role is set back to GUEST on every call, whatever the base class changed on mUser.
        mUser.role = UserRole.GUEST;
        return mUser;
    }

    @Override
    public boolean needUserInfoUpdate() {
        return false;
    }

    @Override
    public ApiService getRealApiService() {
        // Created on first request with the current activity and reused afterwards.
        if (mApiService == null) {
            mApiService = new ApiService(this.getActivity(), null);
        }
        return mApiService;
    }
}
