/*
 * Creates SaveInfo builders that ask the autofill framework to offer saving either a username
 * alone or a username with a password.
 */
package app.autofill;

import android.service.autofill.SaveInfo;

public abstract class SaveInfoFactory {
    public static SaveInfo.Builder usernameSaveInfo() {
        return new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_USERNAME);
    }

    public static SaveInfo.Builder usernameAndPasswordSaveInfo() {
        return new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD);
    }
}
