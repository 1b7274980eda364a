/*
 * Builds the send fragment's and update dialog's presenters over the given API client. Each call
 * makes a new one, and single-instance caching is done by the wrapping providers.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.presenter.DialogPresenter;
import com.evvofen.v.yapikplus.presenter.FileUploadPresenter;
import com.evvofen.v.yapikplus.presenter.FileUploadPresenterImpl;
import com.evvofen.v.yapikplus.presenter.UpdatePresenter;

public class FragmentModule {
    FileUploadPresenter provideSendPresenter(YaplakalApi api) {
        return new FileUploadPresenterImpl(api);
    }

    DialogPresenter provideDialogPresenter(YaplakalApi api) {
        return new UpdatePresenter(api);
    }
}
