package com.galdara.taxi.models;

import com.galdara.taxi.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UserInfoTest extends AppTestBase {

    @Test
    public void ordersAfterARestartCarryTheNameGivenAtRegistration() {
        registerFromSim();
        // A new instance reads only what was stored, the same as after a restart.
        UserInfo restarted = new UserInfo(app);
        restarted.newOrder();
        assertEquals("Асель", restarted.getOrder().getOrderInfo().Client.Name);
    }

    @Test
    public void everyTownMarkedSavedIsWrittenToDisk() throws Exception {
        for (String code : new String[]{"1", "2"}) {
            ApiStructures.Town town = new ApiStructures.Town();
            town.Code = code;
            // Two calls in a row; both towns must be on disk, not only the last one.
            UserInfo.getInstance(app).setDataForTownSaved(town);
        }
        // Android keeps each SharedPreferences file at shared_prefs/<name>.xml under the data
        // directory.
        File file = new File(app.getDataDir(), "shared_prefs/" + UserInfo.USER_DATA_PREFERENCES + ".xml");
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file content is the failure message, so a missing code shows what was written
        // instead.
        assertTrue(saved, saved.contains("<string>1</string>") && saved.contains("<string>2</string>"));
    }
}
