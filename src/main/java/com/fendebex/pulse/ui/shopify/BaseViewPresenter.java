/*
 * Holds a view between attach and detach and passes progress and error calls to it only while
 * attached, so calls made after detach are dropped instead of reaching a null view.
 */
package com.fendebex.pulse.ui.shopify;

public abstract class BaseViewPresenter<V extends BaseViewPresenter.View> {

    protected V view;
    protected boolean attached;

    public void attach(V view) {
        this.view = view;
        this.attached = true;
    }

    public void detach() {
        this.attached = false;
        this.view = null;
    }

    public void showProgress() {
        if (attached) {
            view.showProgress();
        }
    }

    public void hideProgress() {
        if (attached) {
            view.hideProgress();
        }
    }

    public void showError(Throwable error) {
        if (attached) {
            view.showError(error);
        }
    }

    public interface View {
        void showProgress();

        void hideProgress();

        void showError(Throwable error);
    }
}
