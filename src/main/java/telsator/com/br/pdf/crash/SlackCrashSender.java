/*
 * ACRA report sender that forwards crashes as a Slack message through ClientApi. It builds a fresh
 * report holding only six fields from the original: Android version, app version code and name,
 * brand, phone model and stack trace. It then sends that trimmed report, labelled with the app
 * name.
 */
package telsator.com.br.pdf.crash;

import android.content.Context;

import telsator.com.br.pdf.R;
import telsator.com.br.pdf.network.ClientApi;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class SlackCrashSender implements ReportSender {

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        CrashReportData customData = new CrashReportData();
        customData.put(ReportField.ANDROID_VERSION, errorContent.get(ReportField.ANDROID_VERSION));
        customData.put(ReportField.APP_VERSION_CODE, errorContent.get(ReportField.APP_VERSION_CODE));
        customData.put(ReportField.APP_VERSION_NAME, errorContent.get(ReportField.APP_VERSION_NAME));
        customData.put(ReportField.BRAND, errorContent.get(ReportField.BRAND));
        customData.put(ReportField.PHONE_MODEL, errorContent.get(ReportField.PHONE_MODEL));
        customData.put(ReportField.STACK_TRACE, errorContent.get(ReportField.STACK_TRACE));

        // The report id is read from the original report, since it is not among the copied fields.
        ClientApi.sendSlackMessage(errorContent.getProperty(ReportField.REPORT_ID), customData, context.getString(R.string.app_name));
    }
}
