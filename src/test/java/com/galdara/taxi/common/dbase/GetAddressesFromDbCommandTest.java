package com.galdara.taxi.common.dbase;

import android.content.Context;

import com.galdara.taxi.models.ApiStructures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GetAddressesFromDbCommandTest {

    /**
     * Both names contain an apostrophe, so a quote in the stored street and in the search text
     * must neither break the query nor stop the match.
     */
    @Test
    public void streetWithAnApostropheIsFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = new DatabaseHelper(context);
        ApiStructures.Town town = new ApiStructures.Town();
        town.Code = "7";
        town.Name = "Кам'янське";
        ApiStructures.Street street = new ApiStructures.Street();
        street.Code = "12";
        street.Name = "вулиця Слов'янська";
        helper.getAddressDao().insertAllStreets(new ApiStructures.Street[]{street}, town, 0);

        // The lower-case fragment "слов'ян" must find "вулиця Слов'янська", so the search matches
        // part of the name and ignores case.
        GetAddressesFromDbCommand.AddressList found = new GetAddressesFromDbCommand(helper, "слов'ян", town).execute(context);
        assertEquals(1, found.size());
        assertEquals("вулиця Слов'янська", found.get(0).getStreet());
        helper.close();
    }
}
