/*
 * Lazily builds one AAIClient, kept in a static field and handed out through a double-checked
 * singleton. The first getClient call fetches an encrypted id and key from the AAIService endpoint
 * and blocks the calling thread until the first response arrives. handleSecrete decrypts both with
 * AesUtils, wraps the key in an HmacSigner and builds the client with the application context. If
 * the request fails, the response has no data, or either value decrypts empty, the field stays
 * null and getClient returns null, so the next call fetches again.
 */
package com.soldelix.tonot.uibase.tools;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.util.AppProperties;

import com.soldelix.tonot.common.network.AAIService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.utils.AesUtils;

import com.tencent.aai.AAIClient;

public class AAIClientManager {

    /**
     * Volatile so the unlocked null check in getClient sees a client stored by another thread; it
     * stays null until a fetch succeeds.
     */
    private static volatile AAIClient secreteClient = null;
    private static volatile AAIClientManager instance = null;

    public static AAIClientManager getInstance(){
        if (instance ==null){
            synchronized (AAIClientManager.class){
                if (instance ==null){
                    instance = new AAIClientManager();
                }
            }
        }
        return instance;
    }

    @SuppressLint("CheckResult")
    public AAIClient getClient(){
        if (secreteClient ==null) {
            // Shares the class lock with getInstance, so only one thread fetches at a time;
            // waiting threads re-check the field and reuse a client that was just built.
            synchronized (AAIClientManager.class){
                if (secreteClient ==null){
                    try {
                        com.winom.olog.Log.info("AAIClientManager","getClient start");
                        // subscribeOn runs the request on the io scheduler, but blockingFirst
                        // still holds this thread until the first item arrives or an error is
                        // thrown into the catch below.
                        AAIService.AAISecreteResponse response = (AAIService.AAISecreteResponse) RetrofitClient.instance().createApiService(AAIService.class)
                                .getAAISecrete().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .blockingFirst();
                        if (response != null && response.data != null){
                            handleSecrete(response.data);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        logError(e);
                    }

                }
            }
        }
        return secreteClient;
    }

    private void handleSecrete(AAIService.AAISecreteResponse.Data data){
        try {
            String secreteId = AesUtils.decrypt(data.s1);
            String secreteKey = AesUtils.decrypt(data.s2);
            if (TextUtils.isEmpty(secreteId) || TextUtils.isEmpty(secreteKey)){
                com.winom.olog.Log.info("AAIClientManager","getAAISecrete onError secreteId empty:" +TextUtils.isEmpty(secreteId)+"   secreteKey empty:"+TextUtils.isEmpty(secreteKey));
                // Keeping the field null makes getClient return null now and retry the fetch on
                // its next call.
                secreteClient = null;
                return;
            }
            // The decrypted key goes only into the signer; the id is passed to the client
            // directly.
            app.signing.HmacSigner signer = new app.signing.HmacSigner(secreteKey);

            // placeholder app id of the speech service
            secreteClient = new AAIClient(AppProperties.getInstance().getContext(),
                    1234567890, 0,
                    secreteId, signer);
            com.winom.olog.Log.info("AAIClientManager","getAAISecrete onComplete");
        } catch (app.error.RecognizeException e) {
            e.printStackTrace();
        }

    }

    private void logError(Exception e) {
        com.winom.olog.Log.info("AAIClientManager","getAAISecrete onError: "+e.toString());
    }
}
