/*
 * Retrofit interface that posts a crash message as a JSON body to the Slack crash channel path and
 * reports back through an async callback.
 */
package telsator.com.br.pdf.network;

import telsator.com.br.pdf.network.requests.SlackMessageWrapper;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface ClientApiDefinitions {

    @Headers("Content-Type: application/json, Content-Length: 8190")
    @POST(Urls.SLACK_CRASH_CHANNEL)
    void sendCrash(@Body SlackMessageWrapper message, Callback<String> callback);
}
