/*
 * Holds the single text value that becomes the posted message.
 */
package telsator.com.br.pdf.network.requests;

/**
 * JSON body of a Slack incoming webhook.
 */
public class SlackMessageWrapper {

    private final String text;

    public SlackMessageWrapper(String text) {
        this.text = text;
    }
}
