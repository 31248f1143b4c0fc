/*
 * Slack webhook base address and the crash channel path that ClientApiDefinitions posts to.
 */
package telsator.com.br.pdf.network;

public class Urls {

    public static final String SLACK_ENDPOINT = "https://hooks.slack.com/services";

    public static final String SLACK_CRASH_CHANNEL = "/YOUR_WORKSPACE_ID/YOUR_CHANNEL_ID/YOUR_WEBHOOK_TOKEN";
}
