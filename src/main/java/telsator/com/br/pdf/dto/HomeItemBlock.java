/*
 * Immutable holder for one home-screen entry: a label, a drawable resource id and a click
 * listener. The constructor is private, so instances come only from Builder. Builder setters chain
 * by returning the same builder, and build can be called repeatedly, each call making a new block
 * from the current values.
 */
package telsator.com.br.pdf.dto;

import android.view.View;

public class HomeItemBlock {

    private String nome;
    private int drawableResource;
    private View.OnClickListener onClickListener;

    private HomeItemBlock(String nome, int drawableResource, View.OnClickListener onClickListener) {
        this.nome = nome;
        this.drawableResource = drawableResource;
        this.onClickListener = onClickListener;
    }

    public String getNome() {
        return nome;
    }

    public int getDrawableResource() {
        return drawableResource;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Stored in the built block as nome.
         */
        private String title;
        private int drawableResource;
        private View.OnClickListener onClickListener;

        /**
         * Values never set pass through as they are: null for title and listener, 0 for the
         * drawable.
         */
        public HomeItemBlock build() {
            return new HomeItemBlock(title, drawableResource, onClickListener);
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withDrawable(int drawableResource) {
            this.drawableResource = drawableResource;
            return this;
        }

        public Builder withOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }
    }
}
