/*
 * Builds the app's object graph from one AppModule. initialize wraps each module factory in a
 * DoubleCheck provider, and the inject methods pass the cached presenters and remote config to
 * screens through their injector helpers. Two inner subcomponents, opened with a FragmentModule or
 * an ImageModule, reuse the outer API and main presenter providers and keep their own providers
 * per instance. Nothing is built until the first get on a provider, and after that the provider
 * returns the same object.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.MainActivity;
import com.evvofen.v.yapikplus.MainActivityInjector;
import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.parser.PageBuilder;
import com.evvofen.v.yapikplus.parser.PageParserSelector;
import com.evvofen.v.yapikplus.parser.TopicImageCollector;
import com.evvofen.v.yapikplus.presenter.DialogPresenter;
import com.evvofen.v.yapikplus.presenter.FileUploadPresenter;
import com.evvofen.v.yapikplus.presenter.MainPresenter;
import com.evvofen.v.yapikplus.presenter.PicturePresenter;
import com.evvofen.v.yapikplus.presenter.SearchPresenter;
import com.evvofen.v.yapikplus.view.dialog.AuthDialog;
import com.evvofen.v.yapikplus.view.dialog.AuthDialogInjector;
import com.evvofen.v.yapikplus.view.dialog.SearchDialog;
import com.evvofen.v.yapikplus.view.dialog.SearchDialogInjector;
import com.evvofen.v.yapikplus.view.dialog.UpdateDialog;
import com.evvofen.v.yapikplus.view.dialog.UpdateDialogInjector;
import com.evvofen.ui.yapikplus.view.fragment.ImageGridFragment;
import com.evvofen.ui.yapikplus.view.fragment.ImageGridFragmentInjector;
import com.evvofen.ui.yapikplus.view.fragment.ImagePageFragment;
import com.evvofen.ui.yapikplus.view.fragment.ImagePageFragmentInjector;
import com.evvofen.ui.yapikplus.view.fragment.MainFragment;
import com.evvofen.ui.yapikplus.view.fragment.MainFragmentInjector;
import com.evvofen.ui.yapikplus.view.fragment.SendFragment;
import com.evvofen.ui.yapikplus.view.fragment.SendFragmentInjector;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class DaggerAppComponent implements AppComponent {
    // Each provider is wrapped in DoubleCheck, so its first get builds the object and every later
    // get returns it. All are assigned in initialize.
    private Provider<YaplakalApi> apiServiceProvider;

    private Provider<MainPresenter> mainPresenterProvider;

    private Provider<FirebaseRemoteConfig> remoteConfigProvider;

    private Provider<SearchPresenter> searchPresenterProvider;

    private Provider<ClearableCookieJar> cookieJarProvider;

    private Provider<PageParserSelector> parserSelectorProvider;

    private Provider<PageBuilder> pageBuilderProvider;

    // Only reachable through Builder.build, which ensures the module is set.
    private DaggerAppComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    // Each create call captures the field's current value, so providers are built in dependency
    // order. The cookie jar and page builder come before the API and parser selector, and those
    // come before the presenters.
    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        // cookieJarProvider is assigned inside this call, so it is set before MainPresenterFactory
        // reads it below.
        this.apiServiceProvider = DoubleCheck.provider(ApiServiceFactory.create(builder.appModule, cookieJarProvider = DoubleCheck.provider(CookieJarFactory.create(builder.appModule))));
        // The parser selector receives the cached page builder provider, so both use one
        // PageBuilder.
        this.parserSelectorProvider = DoubleCheck.provider(ParserSelectorFactory.create(builder.appModule, pageBuilderProvider = DoubleCheck.provider(PageBuilderFactory.create(builder.appModule))));
        // The main presenter takes the same cached cookie jar and API providers, so it shares one
        // jar and one client with the API service.
        this.mainPresenterProvider = DoubleCheck.provider(MainPresenterFactory.create(builder.appModule, apiServiceProvider, cookieJarProvider, parserSelectorProvider));
        // Remote config, along with its metrics activation, is not built until the first
        // MainActivity injection.
        this.remoteConfigProvider = DoubleCheck.provider(RemoteConfigFactory.create(builder.appModule));
        this.searchPresenterProvider = DoubleCheck.provider(SearchPresenterFactory.create(builder.appModule, apiServiceProvider));
    }

    @Override
    public DialogComponent dialogComponent(FragmentModule fragmentModule) {
        // A null module fails here with NullPointerException.
        Preconditions.checkNotNull(fragmentModule);
        // Each call builds a new subcomponent with its own presenter providers. The API client and
        // main presenter remain this component's.
        return new DialogComponentImpl(fragmentModule);
    }

    @Override
    public ImageComponent imageComponent(ImageModule imageModule) {
        Preconditions.checkNotNull(imageModule);
        return new ImageComponentImpl(imageModule);
    }

    @Override
    public void inject(MainActivity target) {
        injectMainActivity(target);
    }

    @Override
    public void inject(SearchDialog target) {
        injectSearchDialog(target);
    }

    @Override
    public void inject(MainFragment target) {
        injectMainFragment(target);
    }

    private MainActivity injectMainActivity(MainActivity instance) {
        // The activity, MainFragment and AuthDialog all get the same main presenter instance,
        // since they all read this cached provider.
        MainActivityInjector.injectLinkHandler(instance, mainPresenterProvider.get());
        MainActivityInjector.injectRemoteConfig(instance, remoteConfigProvider.get());
        return instance;
    }

    private SearchDialog injectSearchDialog(SearchDialog instance) {
        // The search dialog gets the app-wide cached search presenter.
        SearchDialogInjector.inject(instance, searchPresenterProvider.get());
        return instance;
    }

    private MainFragment injectMainFragment(MainFragment instance) {
        MainFragmentInjector.injectPresenter(instance, mainPresenterProvider.get());
        return instance;
    }

    // appModule must be set before build; it is the only required input.
    public static final class Builder {
        private AppModule appModule;

        private Builder() {
        }

        public Builder appModule(AppModule appModule) {
            // Rejects null immediately rather than at build time.
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }

        public AppComponent build() {
            // Throws IllegalStateException when appModule was never set.
            Preconditions.checkBuilderRequirement(appModule, AppModule.class);
            return new DaggerAppComponent(this);
        }
    }

    // This inner, non-static class reads the outer component's API and main presenter providers
    // directly.
    private final class DialogComponentImpl implements DialogComponent {
        private Provider<FileUploadPresenter> sendPresenterProvider;

        private Provider<DialogPresenter> dialogPresenterProvider;

        @SuppressWarnings("unchecked")
        private void initialize(final FragmentModule fragmentModule) {
            // Both presenters are cached per DialogComponentImpl instance, so a new
            // dialogComponent call yields new presenters.
            this.sendPresenterProvider = DoubleCheck.provider(SendProviderFactory.create(fragmentModule, apiServiceProvider));
            this.dialogPresenterProvider = DoubleCheck.provider(UpdateProviderFactory.create(fragmentModule, apiServiceProvider));
        }

        private DialogComponentImpl(FragmentModule fragmentModule) {
            initialize(fragmentModule);
        }

        @Override
        public void inject(AuthDialog target) {
            injectAuthDialog(target);
        }

        @Override
        public void inject(UpdateDialog target) {
            injectUpdateDialog(target);
        }

        @Override
        public void inject(SendFragment target) {
            injectSendFragment(target);
        }

        private AuthDialog injectAuthDialog(AuthDialog instance) {
            // AuthDialog gets the app-wide main presenter, not one built by FragmentModule.
            AuthDialogInjector.inject(instance, mainPresenterProvider.get());
            return instance;
        }

        private UpdateDialog injectUpdateDialog(UpdateDialog instance) {
            UpdateDialogInjector.inject(instance, dialogPresenterProvider.get());
            return instance;
        }

        private SendFragment injectSendFragment(SendFragment instance) {
            SendFragmentInjector.injectPresenter(instance, sendPresenterProvider.get());
            return instance;
        }
    }

    // Like the dialog subcomponent, it reads the outer API provider and caches its own objects per
    // instance.
    private final class ImageComponentImpl implements ImageComponent {
        private Provider<TopicImageCollector> topicImageCollectorProvider;

        private Provider<PicturePresenter> imagePresenterProvider;

        @SuppressWarnings("unchecked")
        private void initialize(final ImageModule imageModule) {
            this.topicImageCollectorProvider = DoubleCheck.provider(TopicImageCollectorFactory.create(imageModule, apiServiceProvider));
            // Must follow the collector provider's assignment, because PicturePresenterFactory captures
            // it at creation.
            this.imagePresenterProvider = DoubleCheck.provider(PicturePresenterFactory.create(imageModule, topicImageCollectorProvider));
        }

        private ImageComponentImpl(ImageModule imageModule) {
            initialize(imageModule);
        }

        @Override
        public void inject(ImageGridFragment target) {
            injectImageGridFragment(target);
        }

        @Override
        public void inject(ImagePageFragment target) {
            injectImagePageFragment(target);
        }

        private ImageGridFragment injectImageGridFragment(ImageGridFragment instance) {
            // Grid and page fragments injected through one ImageComponent get the same picture
            // presenter, and therefore the same collector.
            ImageGridFragmentInjector.injectPresenter(instance, imagePresenterProvider.get());
            return instance;
        }

        private ImagePageFragment injectImagePageFragment(ImagePageFragment instance) {
            ImagePageFragmentInjector.injectPresenter(instance, imagePresenterProvider.get());
            return instance;
        }
    }
}
