/*
 * Fragment base that downloads register data from the server (towns and providers, or streets and
 * object places for one town) and hands each response to SaveDBAsyncTask for storage. On success
 * it also finds the provider whose CenterServerId matches the user's stored provider, saves its
 * RecordId and fetches its details into shared preferences. A towns result in the simple flavour
 * chains a streets and places download for the first town returned. A "callapi" progress dialog is
 * shown while the request runs and is hidden on error here.
 */
package com.galdara.taxi.fragments;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.R;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.common.utils.ProgressIndicatorManager;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.services.SaveDBAsyncTask;

import static com.galdara.taxi.common.utils.Helper.OBJECT_PLACES;
import static com.galdara.taxi.common.utils.Helper.PROVIDERS;
import static com.galdara.taxi.common.utils.Helper.STREETS;
import static com.galdara.taxi.common.utils.Helper.TOWNS;

public class BaseDownloadToDBFragment extends BaseFragment {

    /**
     * Set in onAttach, so it is only available while attached.
     */
    protected DatabaseHelper mDBHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mDBHelper = DatabaseHelper.getHelper(activity);
    }

    protected void downloadTowns() {
        // A null town asks for the region-wide registers.
        callRegisterCallApi(new String[]{TOWNS, PROVIDERS}, null);
    }

    protected void downloadStreetsAndObjectPlaces(ApiStructures.Town town) {
        callRegisterCallApi(new String[]{STREETS, OBJECT_PLACES}, town);
    }

    private void callRegisterCallApi(String[] requested, final ApiStructures.Town town) {
        // Skips the request entirely when the user info reports data already saved for this town.
        if (!this.mUserInfo.isDataForTownSaved(town)){
            // Captured before dispatch so the callback can still reach the activity if the
            // fragment detaches.
            final BaseActivity baseActivity = getMainActivity();
            final NetworkCommands.RegisterQueryCallApi command = new NetworkCommands.RegisterQueryCallApi(this.mUserInfo, new Request.RegistersQueryRequest(this.mUserInfo, requested, town));
            dispatchCommand(command, new CallbackStub<Response.RegistersQueryResponse>() {
                @Override
                public void onSuccess(Response.RegistersQueryResponse registersQueryResponse) {
                    // The save runs on the activity's DB executor, so writes are serialized with
                    // other DB tasks; the activity is the one that asked, as the fragment may have
                    // been detached since.
                    new SaveDBAsyncTask(mUserInfo.getContext(), registersQueryResponse, town).executeOnExecutor(baseActivity.getDbExecutor());

                    // Guards against a null response or body so the provider lookup simply does
                    // nothing.
                    ApiStructures.Provider[] providers = registersQueryResponse != null && registersQueryResponse.Response != null
                            ? registersQueryResponse.Response.Providers : null;
                    if (providers != null && BaseDownloadToDBFragment.this.mUserInfo.getProvider() != null){
                        for (int i = 0; i < providers.length; i++) {
                            // Each matching provider triggers its own info load and saves its id,
                            // so with several matches the last one's id is kept.
                            if (providers[i].CenterServerId != null && providers[i].CenterServerId.equals(BaseDownloadToDBFragment.this.mUserInfo.getProvider())){

                                loadProviderInfo(providers[i].RecordId);
                                baseActivity.getSharedHelper().saveProviderId(providers[i].RecordId);
                            }
                        }
                    }

                    // In the simple flavor, a successful towns download chains a streets and
                    // places download for the first town while the fragment is still attached.
                    if (registersQueryResponse != null &&
                            registersQueryResponse.Response != null &&
                            registersQueryResponse.Response.Towns != null &&
                            registersQueryResponse.Response.Towns.length > 0) {
                        // Если содержит информацию о городе то скачачть инфу о улицах
                        if (Flavour.isSimple() && getActivity() != null) {
                            // Requests STREETS and OBJECT_PLACES for the first town only.
                            downloadStreetsAndObjectPlaces(registersQueryResponse.Response.Towns[0]);
                        }
                    }
                }

                @Override
                public void onError(Throwable error, boolean isNetworkError) {
                    Log.e("error", "" + error.getMessage());
                    // Hides the dialog that callRegisterCallApi shows under the same key.
                    ProgressIndicatorManager.getInstance().hideProgressDialog("callapi");
                }
            });
            // Shown after the command is dispatched.
            ProgressIndicatorManager.getInstance().showProgressIndicator(getActivity(), "callapi", getString(R.string.loading));
        }
    }

    /**
     * The id is a provider RecordId; failures fall through to CallbackStub.onError, which only
     * logs.
     */
    public void loadProviderInfo(int id) {
        final BaseActivity baseActivity = getMainActivity();
        final NetworkCommands.ProviderInfoApi providerInfoCommand = new NetworkCommands.ProviderInfoApi(this.mUserInfo, new Request.ProviderInfoRequest(id));
        this.dispatchCommand(providerInfoCommand, new CallbackStub<Response.ProviderInfoQueryResponse>() {

            @Override
            public void onSuccess(Response.ProviderInfoQueryResponse providerInfoQueryResponse) {
                // The parent implementation does nothing.
                super.onSuccess(providerInfoQueryResponse);
                if (providerInfoQueryResponse.Response != null) {
                    baseActivity.getSharedHelper().saveProviderInfo(providerInfoQueryResponse.Response);
                } else {
                    // A missing body is recorded as a non-fatal exception carrying the result and
                    // reason instead of saving anything.
                    Crashlytics.logException(new NullPointerException(providerInfoQueryResponse.getResult() + ">>>>" + providerInfoQueryResponse.getReason()));
                }
            }
        });
    }
}
