/*
 * Posts crash reports as Slack messages through a Retrofit service: initialize builds the service
 * and must run before sendSlackMessage, which flattens a report to text and sends it without
 * blocking the caller.
 */
package telsator.com.br.pdf.network;

import android.util.Log;

import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import telsator.com.br.pdf.network.requests.SlackMessageWrapper;

public class ClientApi {

    /**
     * Null until initialize runs, then shared by every send.
     */
    private static ClientApiDefinitions service;

    /**
     * Builds the service on Urls.SLACK_ENDPOINT; the system property "slack.endpoint" overrides it.
     */
    public static void initialize() {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("slack.endpoint", Urls.SLACK_ENDPOINT))
                .build();
        service = adapter.create(ClientApiDefinitions.class);
    }

    public static void sendSlackMessage(String reportId, CrashReportData data, String appName) {
        // The text opens with "<appName> crash <reportId>" and adds one "FIELD: value" line per
        // report entry, e.g. "App crash 42\nANDROID_VERSION: 10\n".
        StringBuilder text = new StringBuilder(appName).append(" crash ").append(reportId).append('\n');
        for (Map.Entry<ReportField, String> field : data.entrySet()) {
            text.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
        }
        // The callback form returns at once; success or failure is only logged, never retried.
        service.sendCrash(new SlackMessageWrapper(text.toString()), new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.i("ClientApi", "Crash report sent: " + response.getStatus());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("ClientApi", "Crash report not sent", error);
            }
        });
    }
}
