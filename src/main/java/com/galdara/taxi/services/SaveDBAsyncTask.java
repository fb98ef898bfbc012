/*
 * A background task that writes a registers response to the local database. First it saves one
 * town's objects and streets in fixed-size blocks, reporting each block to the shared progress
 * indicator; then it saves the town list. Each finished part is marked as saved on UserInfo. An
 * SQLException stops the remaining writes, is logged to Crashlytics and sets hasError, which
 * onPostExecute turns into a toast after hiding the dialog.
 */
package com.galdara.taxi.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galdara.taxi.R;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.common.utils.ProgressIndicatorManager;
import com.galdara.taxi.models.AddressDAO;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.UserInfo;

import java.sql.SQLException;

public class SaveDBAsyncTask extends AsyncTask<Void, String, Void> {

    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private boolean hasError=false;
    private ApiStructures.Town mTown;
    private final String mStreetsString;
    private final String mObjectsString;

    private DatabaseHelper m_dbHelper;
    private UserInfo m_userInfo;
    private ProgressIndicatorManager m_progressIndicator;
    private Response.RegistersQueryResponse.RegistersQueryResponseInner m_response;

    public SaveDBAsyncTask(Context context, Response.RegistersQueryResponse response, ApiStructures.Town pTown) {
        m_response = response.Response;
        m_dbHelper = DatabaseHelper.getHelper(context);
        m_userInfo = UserInfo.getInstance(context);
        this.mTown = pTown;
        // Progress labels are resolved here, on the creating thread, and reused for each block.
        mStreetsString = context.getString(R.string.download_streets);
        mObjectsString = context.getString(R.string.download_objects);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Taken before the background work starts; onProgressUpdate uses it without a null check.
        m_progressIndicator = ProgressIndicatorManager.getInstance();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Streets and objects come first, so an exception there skips saveTowns.
        try {
            saveStreetsAndObjects();
            saveTowns();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.d("SAVE_TO_DB", e.getLocalizedMessage());
            Crashlytics.log(1, "DB_ERROR", e.getSQLState());
            Crashlytics.log(1, "DB_ERROR", e.getLocalizedMessage());
            Crashlytics.logException(e);
            hasError = true;
        }
        return null;
    }

    private void saveStreetsAndObjects() throws SQLException {
        // A null array and an empty array both mean nothing to save.
        boolean hasObjects = m_response.ObjectPlaces != null && m_response.ObjectPlaces.length != 0;
        boolean hasStreets = m_response.Streets != null && m_response.Streets.length != 0;

        if (hasObjects) {
            // i advances by the block size and is passed as the start offset. Example: if the
            // block size were 1000 and there were 2500 objects, offsets 0, 1000 and 2000 are used,
            // and progress shows 0/2500, 1000/2500 and 2000/2500.
            for(int i=0;i<m_response.ObjectPlaces.length;i+= AddressDAO.PUT_TO_DB_BLOCK_SIZE) {
                m_dbHelper.getAddressDao().insertAllObjects(m_response.ObjectPlaces,mTown,i);
                // Publishes two values, the label and "offset/total", which onProgressUpdate
                // joins.
                publishProgress(mObjectsString + " ", i + "/" + m_response.ObjectPlaces.length);
                m_dbHelper.getAddressDao(); //повторное получение DAO между блоками
            }
            Log.d("SAVE_TO_DB", "сохранено объектов " + m_response.ObjectPlaces.length);
            Crashlytics.log("сохранено объектов " + m_response.ObjectPlaces.length);
        }
        if (hasStreets) {
            // Streets are written in blocks, the same way as objects.
            for(int i=0;i<m_response.Streets.length;i+= AddressDAO.PUT_TO_DB_BLOCK_SIZE) {
                m_dbHelper.getAddressDao().insertAllStreets(m_response.Streets, mTown, i);
                publishProgress(mStreetsString + " ", i + "/" + m_response.Streets.length);
                m_dbHelper.getAddressDao();
            }
            Log.d("SAVE_TO_DB", "сохранено улиц " + m_response.Streets.length);
            Crashlytics.log("сохранено улиц " + m_response.Streets.length);
        }

        // The town is marked saved if either list had data; nothing is marked when both are empty.
        if (hasObjects || hasStreets)
            m_userInfo.setDataForTownSaved(mTown);
    }

    private void saveTowns() throws SQLException {
        // All towns are written in one call, and the flag is set only after addAllTowns returns.
        if (m_response.Towns !=null && m_response.Towns.length !=0) {
            m_dbHelper.getTownDao().addAllTowns(m_response.Towns);
            m_userInfo.setTownsSaved();
            Log.d("SAVE_TO_DB", "сохранено городов " + m_response.Towns.length);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // The "callapi" key names the dialog, and onPostExecute uses the same key to hide it.
        m_progressIndicator.setMessage("callapi", values[0] + " " + values[1]);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The dialog is hidden whether or not the save failed.
        if (m_progressIndicator != null) {
            m_progressIndicator.hideProgressDialog("callapi");
        }
        if (hasError) {
            // The toast uses the context held by UserInfo, because the task keeps no context of
            // its own.
            Toast.makeText(m_userInfo.getContext(), "Ошибка записи в базу", Toast.LENGTH_SHORT).show();
        }
    }
}
