/*
 * Runs the settings dialog of the sync client. It loads the FXML form, binds each field two ways
 * to SettingsFormViewModel, and uses change listeners to keep related controls consistent: derived
 * server and proxy URLs, fields cleared when they are disabled, and a digits-only interval. The
 * static showSettingsForm entry gets a controller through getController, can overlay values from
 * an explicit config properties file, and then shows the stage modally through start or
 * startInvalidCredentials. On OK, handleOK checks the mandatory fields or an Azure login, the sync
 * interval range and the proxy input, then runs the connection test as a long-running operation.
 * It saves, closes and notifies the callback only when that test succeeds.
 */
package de.gartevan.calvasync.ui.view;

import com.microsoft.aad.msal4j.IAuthenticationResult;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.ui.StageManager;
import de.gartevan.calvasync.ui.controllers.BrowseCMISController;
import de.gartevan.calvasync.ui.controllers.Selection;
import de.gartevan.calvasync.ui.icon.IconFont;
import de.gartevan.calvasync.ui.viewmodel.SettingsFormViewModel;
import de.gartevan.calvasync.util.AzureLogin;
import de.gartevan.calvasync.util.Constants;
import de.gartevan.calvasync.util.LoginStatus;
import de.gartevan.calvasync.util.LongRunningOperation;
import de.gartevan.calvasync.util.ProxyUtil;
import de.gartevan.calvasync.util.os.OSInfo;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFormView
{
    private static final Logger                  log                    = Logger.getLogger( SettingsFormView.class );
    private static final String                  HTTP                   = "http://";
    private static final String                  HTTPS                  = "https://";
    private static final String                  CMIS_PROTOCOL          = "https://";
    /**
     * Appended to the server URL to form the CMIS browser binding endpoint shown in serverFullURL
     * and bound to the view model.
     */
    private static final String                  CMIS_BROWSER_PATH      = "/cmis/browser";
    /**
     * Inclusive bounds checked by isSyncIntervalInBounds; a value outside them is clamped in the
     * field and the save is refused.
     */
    private static final long                    SYNC_INTERVAL_MIN      = 1;
    private static final long                    SYNC_INTERVAL_MAX      = 1500;

    @FXML
    private TextField                            localBaseDir;
    @FXML
    private TextField                            username;
    @FXML
    private TextField                            password;
    @FXML
    private Label                                serverFullURL;
    @FXML
    private TextField                            repository;
    @FXML
    private TextField                            syncInterval;
    @FXML
    private TextField                            serverURL;
    @FXML
    private AnchorPane                           root;
    @FXML
    private Button                               selectBaseDirBtn;
    @FXML
    private Button                               closeBtn;
    @FXML
    private Label                                errorLabel;
    @FXML
    private ListView<String>                     blackListView;
    @FXML
    private TextField                            newFilter;
    @FXML
    private Button                               addFilterBtn;
    @FXML
    private Button                               removeFilterBtn;
    @FXML
    private TabPane                              tabPane;
    @FXML
    private Tab                                  tabAccount;
    @FXML
    private CheckBox                             useProxy;
    @FXML
    private CheckBox                             useAzure;
    @FXML
    private CheckBox                             autoDetectProxy;
    @FXML
    private Label                                proxyUrlLabel;
    @FXML
    private Label                                proxyPortLabel;
    @FXML
    private TextField                            proxyUrl;
    @FXML
    private Label                                proxyFullUrl;
    @FXML
    private TextField                            proxyPort;
    @FXML
    private CheckBox                             proxyAuthentication;
    @FXML
    private Label                                proxyUsernameLabel;
    @FXML
    private Label                                proxyPasswordLabel;
    @FXML
    private TextField                            proxyUsername;
    @FXML
    private TextField                            proxyPassword;
    @FXML
    private Hyperlink                            faqLink;

    /**
     * Filled once in setMandatoryFields during initialize and checked by mandatoryFieldsAreSet
     * only when Azure login is not selected.
     */
    private List<TextInputControl>               mandatoryFields;

    private final SettingsFormViewModel          viewModel;
    private Stage                                stage;
    /**
     * Set by getController through setCallback; it is empty when a null callback was passed, and
     * then the close paths notify nothing.
     */
    private Optional<SettingsCallback>           callback;
    /**
     * Lets start add the iconified and screen-change listeners only once, even if the same view
     * instance is shown again.
     */
    private boolean                              listenersInstalled     = false;

    @Inject
    public SettingsFormView( final SettingsFormViewModel viewModel )
    {
        this.viewModel = viewModel;
    }

    @FXML
    protected void initialize()
    {
        // Binding comes before the listeners below, so at bind time the controls take the
        // view-model values without firing them; the listeners react only to later changes,
        // including the load at the end of this method.
        bindProperties();
        // The StageManager comes from dependency injection so the dialog stage can be created and
        // later registered with it.
        final StageManager stageManager = DependencyInjector.getInstance( StageManager.class );
        // @formatter:off
        stage = Dialogs.initStage(
                Labels.getLabel("settings.form.controller.settings" ),
                null,
                root,
                stageManager,
                SettingsFormView.class.getName() );
        // @formatter:on
        stage.resizableProperty().setValue( Boolean.FALSE );
        selectBaseDirBtn.setText( IconFont.FOLDEROPEN );
        selectBaseDirBtn.getStyleClass().add( "iconbutton" );

        selectBaseDirBtn.setTooltip(
                new Tooltip( Labels.getLabel("settings.form.controller.tooltip.change.local.folder" ) ) );

        serverURL.setTooltip(
                new Tooltip( Labels.getLabel( "settings.form.controller.tooltip.set.server.url" ) ) );

        serverURL.textProperty().addListener( ( observable, oldValue, newValue ) -> {
            if( newValue.contains( CMIS_PROTOCOL ) )
            {
                serverFullURL.setText( newValue + CMIS_BROWSER_PATH );
            }
            else if( newValue.contains( HTTP ) )
            {
                serverFullURL.setText( HTTPS + newValue.substring( HTTP.length() ) + CMIS_BROWSER_PATH );
            }
            else
            {
                serverFullURL.setText( CMIS_PROTOCOL + newValue + CMIS_BROWSER_PATH );
            }
        } );

        // Normalises Windows separators while typing; setText fires this listener once more with
        // the replaced text, which has no backslash left, so it stops there.
        localBaseDir.textProperty().addListener( ( observable, oldValue, newValue ) -> {
            if( newValue.contains( "\\" ) )
            {
                localBaseDir.setText( newValue.replace( "\\", "/" ) );
            }
        } );

        // Removes non-digits, so 12a5 becomes 125. Empty text is allowed here and is caught later
        // by the mandatory check or by parseLong in isSyncIntervalInBounds.
        syncInterval.textProperty().addListener( ( observable, oldValue, newValue ) -> {
            if( !newValue.matches( "\\d*" ) )
            {
                syncInterval.setText( newValue.replaceAll( "[^\\d]", "" ) );
            }
        } );

        // The remove button is enabled only while a filter is selected in the list.
        blackListView.getSelectionModel().selectedItemProperty().addListener( ( observableValue, oldValue, newValue ) -> {
            if( newValue != null )
            {
                removeFilterBtn.setDisable( false );
            }
            else
            {
                removeFilterBtn.setDisable( true );
            }
        } );

        // Disabling cascades through the disabled-property listeners below: auto-detect is
        // unchecked, URL, port and credentials are cleared and authentication is unticked, so
        // unchecking Use proxy wipes the manual proxy input.
        useProxy.selectedProperty().addListener( ( observable, oldValue, newValue ) -> {
            disableProxySettings( !newValue );
        } );

        // Auto-detect disables the manual URL, port and authentication box. Unchecking it
        // re-enables those, but the credential fields stay disabled until the authentication box
        // is ticked.
        autoDetectProxy.selectedProperty().addListener( ( observable, oldValue, newValue ) -> {
            disableManProxySettings( newValue );
        } );

        // Unchecking a disabled auto-detect box fires the listener above and re-enables the manual
        // fields; disableProxySettings disables them again right afterwards.
        autoDetectProxy.disabledProperty().addListener( ( observable, oldValue, newValue ) -> {
            if( newValue )
            {
                autoDetectProxy.setSelected( false );
            }
        } );

        // Clearing on disable also makes the text listener below recompute proxyFullUrl as empty,
        // and the binding passes that empty value on to the view model.
        proxyUrl.disabledProperty().addListener( ( observable, oldValue, newValue ) -> {
            if( newValue )
            {
                proxyUrl.setText( "" );
            }
        } );

        // Both URL and port edits rebuild proxyFullUrl, which is the only proxy address bound to
        // the view model.
        proxyUrl.textProperty().addListener( ( observable, oldValue, newValue ) -> {
            updateProxyFullUrl( newValue, proxyPort.getText() );
        } );

        proxyPort.disabledProperty().addListener( ( observable, oldValue, newValue ) -> {
            if( newValue )
            {
                proxyPort.setText( "" );
            }
        } );

        proxyPort.textProperty().addListener( ( observable, oldValue, newValue ) -> {
            updateProxyFullUrl( proxyUrl.getText(), newValue );
        } );

        // The authentication checkbox alone drives the enabled state of the proxy credential
        // fields.
        proxyAuthentication.selectedProperty().addListener( ( observable, oldValue, newValue ) -> {
            disableProxyAuthSettings( !newValue );
        } );

        // Unticking on disable also disables the credential fields, which the listeners further
        // down then clear.
        proxyAuthentication.disabledProperty().addListener( ( observable, oldValue, newValue ) -> {
            if( newValue )
            {
                proxyAuthentication.setSelected( false );
            }
        } );

        // A disabled Azure box is also unchecked, which re-enables username and password through
        // the next listener.
        useAzure.disabledProperty().addListener((observable, oldValue, newValue) ->{
            if(newValue)
            {
                useAzure.setSelected(false);
            }
        });

        // With Azure selected, handleAzureSet takes the username from the Azure account and
        // handleOK skips the mandatory-field check, so both credential fields are locked.
        useAzure.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue){
                    username.setDisable(true);
                    password.setDisable(true);
                } else {
                    username.setDisable(false);
                    password.setDisable(false);
                }
            }
        });

        // Clearing disabled proxy credentials also clears them in the view model through the
        // bindings, so hidden values are not saved.
        proxyUsername.disabledProperty().addListener( ( observable, oldValue, newValue ) -> {
            if( newValue )
            {
                proxyUsername.setText( "" );
            }
        } );

        proxyPassword.disabledProperty().addListener( ( observable, oldValue, newValue ) -> {
            if( newValue )
            {
                proxyPassword.setText( "" );
            }
        } );

        setMandatoryFields();

        // On a first run the defaults are filled and the account tab is opened. If settings are
        // stored but the password is empty, the account tab is opened too, so the user is asked
        // for the password.
        if( !viewModel.isConnectionSettingsInitialized() )
        {
            selectAccountTab();
            viewModel.initConnectionSettingsWithDefaultValues();
        }
        else if( viewModel.getPassword().isEmpty().get() )
        {
            selectAccountTab();
        }
        // Loads the stored values into the bound properties; the enable-state helpers run
        // afterwards so they act on the loaded values.
        viewModel.loadConnectionSettings();
        disableConnectionSettingsTextFields();
        initializeProxySettingsFields();
    }

    private void selectAccountTab()
    {
        tabPane.getSelectionModel().select( tabAccount );
    }

    private void updateProxyFullUrl( final String url, final String port )
    {
        String fullUrl = url != null ? url.trim() : "";
        if( fullUrl.length() > 0 )
        {
            if( !fullUrl.startsWith( HTTP ) && !fullUrl.startsWith( HTTPS ) )
            {
                fullUrl = HTTP + fullUrl;
            }
            if( StringUtils.isNotEmpty( port ) )
            {
                fullUrl = fullUrl + ":" + port.trim();
            }
        }
        proxyFullUrl.setText( fullUrl );
    }

    /**
     * proxyUrl and proxyPort are not bound; they reach the view model only through proxyFullUrl,
     * and setProxyUrlAndPortValues splits that value back into them.
     */
    private void bindProperties()
    {
        username.textProperty().bindBidirectional( viewModel.getUsername() );
        password.textProperty().bindBidirectional( viewModel.getPassword() );
        serverFullURL.textProperty().bindBidirectional( viewModel.getServerFullURL() );
        repository.textProperty().bindBidirectional( viewModel.getRepository() );
        syncInterval.textProperty().bindBidirectional( viewModel.getSyncInterval() );
        localBaseDir.textProperty().bindBidirectional( viewModel.getLocalBaseDir() );
        serverURL.textProperty().bindBidirectional( viewModel.getServerURL() );
        blackListView.itemsProperty().bindBidirectional( viewModel.getBlackList() );
        useProxy.selectedProperty().bindBidirectional( viewModel.getUseProxy() );
        useAzure.selectedProperty().bindBidirectional(viewModel.getUseAzure());
        autoDetectProxy.selectedProperty().bindBidirectional( viewModel.getAutoDetectProxy() );
        proxyFullUrl.textProperty().bindBidirectional( viewModel.getProxyFullUrl() );
        proxyUsername.textProperty().bindBidirectional( viewModel.getProxyUsername() );
        proxyPassword.textProperty().bindBidirectional( viewModel.getProxyPassword() );
    }

    private void setMandatoryFields()
    {
        mandatoryFields = new ArrayList<>();
        mandatoryFields.add( syncInterval );
        mandatoryFields.add( localBaseDir );
        mandatoryFields.add( serverURL );
        mandatoryFields.add( username );
        mandatoryFields.add( password );
        mandatoryFields.add( repository );
    }

    /**
     * The chooser opens at the directory from getDirectory, which may create the current path or
     * fall back to the user home. Choosing a different, non-empty directory needs confirmation,
     * and declining keeps the old value; choosing the current directory again skips the check.
     */
    @FXML
    protected void handleSelectLocalDir()
    {
        final DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle( Labels.getLabel("settings.form.controller.local.base.directory" ) );
        final File f = getDirectory( localBaseDir.getText() );
        dirChooser.setInitialDirectory( f );
        final File selectedFile = dirChooser.showDialog( getStage() );
        if( selectedFile != null )
        {
            // Stores forward slashes, matching what the localBaseDir listener would produce
            // anyway.
            final String selectedDir = selectedFile.getPath().replaceAll( "\\\\", "/" );

            if( !selectedDir.equals( localBaseDir.getText() ) )
            {
                if( hasExistingContent( selectedFile ) )
                {
                    final boolean confirm = Dialogs.showConfirmationYesNo( Labels.getLabel( "settings.form.local.dir.has.content") );
                    if( !confirm )
                    {
                        return;
                    }
                }
            }
            localBaseDir.setText( selectedDir );
        }
    }

    private boolean hasExistingContent( final File selectedFile )
    {
        return selectedFile.list().length > 0;
    }

    public Stage getStage()
    {
        return stage;
    }

    /**
     * Returns the directory the chooser should start in: the given path if it is a directory,
     * otherwise the newly created path after the user agrees. A refusal, a failed creation or a
     * SecurityException falls back to the user home directory.
     */
    private File getDirectory( final String baseDir )
    {
        final File userHome = new File( System.getProperty( "user.home" ) );
        final File f = new File( baseDir );
        boolean dirExists = false;
        try
        {
            if( f.isDirectory() )
            {
                dirExists = true;
            }
        }
        catch( final SecurityException e )
        {
            log.info( "", e );
            // @formatter:off
            Dialogs.showErrorSynchron(
                    Labels.getLabel("settings.form.controller.local.base.directory.not.readable" ),
                    e );
            // @formatter:on
            return userHome;
        }

        if( !dirExists )
        {
            // @formatter:off
            final boolean createDirectory = Dialogs.showConfirmationYesNo(
                    Labels.getLabel("settings.form.controller.local.base.directory.does.not.exist" ) );
            // @formatter:on
            if( createDirectory )
            {
                try
                {
                    // Creates missing parent directories as well; an IOException, including one
                    // for a path that exists as a plain file, leads to the home fallback.
                    Files.createDirectories( f.toPath() );
                }
                catch( final IOException e )
                {
                    // @formatter:off
                    Dialogs.showExceptionAsynchron(
                            Labels.getLabel("settings.form.controller.local.base.directory.could.not.be.created" ),
                            e );
                    // @formatter:on
                    return userHome;
                }
            }
            else
            {
                return userHome;
            }
        }
        return f;
    }

    @FXML
    protected void handleOK()
    {
        // On the Azure path, the server must report Azure login as enabled and the interactive
        // login must succeed; this replaces the mandatory-field check.
        if( useAzure.isSelected() ) {
            if (!handleAzureSet())
                return;
        } else {
            viewModel.setUseAzure(false);
            if( !mandatoryFieldsAreSet() )
            {
                errorLabel.setText( Labels.getLabel("settings.form.mandatory.fields.error.label" ) );
                errorLabel.setVisible( true );
                return;
            }
        }
        // Checks run in order and stop at the first failure, each setting its own error before
        // returning.
        if( !isSyncIntervalInBounds() )
        {
            return;
        }
        if( !checkProxySettings() )
        {
            return;
        }
        // Receives the test result once the operation finishes. Platform.runLater moves the UI
        // work onto the FX application thread. Only on success does it ensure the base directory,
        // save the settings, close the dialog and report true to the callback.
        final Consumer<Boolean> afterTest = success -> Platform.runLater( () -> {
            if( !success )
            {
                errorLabel.setText( Labels.getLabel("settings.form.connection.error.label" ) );
                errorLabel.setVisible( true );
                return;
            }
            viewModel.ensureLocalBaseDirExists();
            viewModel.saveConnectionSettings();
            close();
            if( callback.isPresent() )
            {
                callback.get().settingsClosed( true );
            }
        } );
        // Marks the login as successful before the test runs; showSettingsForm checks LoginStatus
        // to choose between start and startInvalidCredentials.
        LoginStatus.setLoginSuccessful();
        final LongRunningOperation<Boolean> operation = new LongRunningOperation<>( viewModel::testConnection, afterTest );
        operation.execute( Labels.getLabel("settings.form.controller.operation.connection.test" ), stage );
    }

    /**
     * Asks the server, using the raw server URL text, whether Azure login is enabled. A missing
     * loginAzureEnabled key, a value JSONObject cannot read as a boolean, or false each show the
     * not-enabled error. Otherwise it stores the authority and clientId, runs the login with them
     * and takes the account's username. A URL parse failure shows an error and returns false;
     * handleSelectRemoteSubdirectory reuses this method.
     */
    private boolean handleAzureSet() {

        try {
            final AzureLogin azureLogin = new AzureLogin();
            final JSONObject js = azureLogin.azureData(serverURL.getText());
            boolean azureEnabled;
            try {
                azureEnabled = js.getBoolean("loginAzureEnabled");
            } catch (JSONException e) {
                errorLabel.setText( Labels.getLabel("settings.form.Azure.not.enabled" ) );
                errorLabel.setVisible( true );
                return false;
            }

            if (!azureEnabled) {
                errorLabel.setText( Labels.getLabel("settings.form.Azure.not.enabled" ) );
                errorLabel.setVisible( true );

                return false;
            }

            viewModel.setUseAzure(true);
            viewModel.setAuthority(js.getString("authority"));
            viewModel.setClientId(js.getString("clientId"));
            final IAuthenticationResult result =  azureLogin.loginWithAzure(viewModel.getAuthority().get(), viewModel.getClientId().get());
            viewModel.setUsername(result.account().username());

            return true;
        } catch (MalformedURLException | URISyntaxException e) {
            log.error("unable to get Azure token (Malformed URL) ", e);
            errorLabel.setText( Labels.getLabel("settings.form.Azure.not.possible" ) );
            errorLabel.setVisible( true );
            return false;
        }
    }

    /**
     * Example: 0 is reset to 1 and 2000 is reset to 1500, each showing the error and returning
     * false. Empty text, or a digit string too long for a long, fails parseLong, is reset to 1 and
     * is reported in an exception dialog.
     */
    private boolean isSyncIntervalInBounds()
    {
        boolean success = true;
        try
        {
            final long intervalLong = Long.parseLong( syncInterval.getText() );
            if( intervalLong < SYNC_INTERVAL_MIN )
            {
                syncInterval.setText( Long.toString( SYNC_INTERVAL_MIN ) );
                errorLabel.setText( Labels.getLabel("settings.form.invalid.sync.interval.error" ) );
                errorLabel.setVisible( true );
                success = false;
            }
            else if ( intervalLong > SYNC_INTERVAL_MAX )
            {
                syncInterval.setText( Long.toString( SYNC_INTERVAL_MAX ) );
                errorLabel.setText( Labels.getLabel("settings.form.invalid.sync.interval.error" ) );
                errorLabel.setVisible( true );
                success = false;
            }
        }
        catch( final NumberFormatException e )
        {
            syncInterval.setText( Long.toString( SYNC_INTERVAL_MIN ) );
            // @formatter:off
            Dialogs.showExceptionAsynchron(
                    Labels.getLabel("settings.form.controller.invalid.sync.interval" ),
                    e );
            // @formatter:on
            success = false;
        }
        return success;
    }

    private boolean checkProxySettings()
    {
        if( useProxy.isSelected() && !autoDetectProxy.isSelected() )
        {
            try
            {
                String url = proxyUrl.getText() != null ? proxyUrl.getText().trim() : "";
                if( url.length() > 0 && !url.startsWith( HTTP ) && !url.startsWith( HTTPS ) )
                {
                    url = HTTP + url;
                }
                new URL( url ).getHost();
            }
            catch( final MalformedURLException e )
            {
                // @formatter:off
                errorLabel.setText( Labels.getLabel("settings.form.proxy.enter.proxy.url" ) );
                // @formatter:on
                errorLabel.setVisible( true );
                return false;
            }
            try
            {
                Integer.parseInt( proxyPort.getText() );
            }
            catch( final NumberFormatException e )
            {
                // @formatter:off
                errorLabel.setText( Labels.getLabel("settings.form.proxy.enter.proxy.port" ) );
                // @formatter:on
                errorLabel.setVisible( true );
                return false;
            }
            if( proxyAuthentication.isSelected() && ( StringUtils.isEmpty( proxyUsername.getText() ) || StringUtils.isEmpty( proxyPassword.getText() ) ) )
            {
                // @formatter:off
                errorLabel.setText( Labels.getLabel("settings.form.proxy.enter.user.and.password" ) );
                // @formatter:on
                errorLabel.setVisible( true );
                return false;
            }
        }
        return true;
    }

    /**
     * Registers the stage so getController refuses a second instance while it is registered. Then
     * it applies the stored Azure choice to the checkbox and credential fields, and blocks in
     * showAndWait until the stage closes.
     */
    private void start( final StageManager stageManager )
    {
        stageManager.registerStage( SettingsFormView.class.getName(), stage );
        disableForAzure(viewModel.getUseAzure().get());
        if( !listenersInstalled )
        {
            // When the stage is restored from minimized, it is resized to fit its scene.
            stage.iconifiedProperty().addListener( ( observable, wasMinimized, isNowMinimized ) -> {
                if( Boolean.FALSE.equals( isNowMinimized ) )
                {
                    stage.sizeToScene();
                }
            } );

            // Any change in the set of connected screens minimizes the stage after a 300 ms pause.
            Screen.getScreens().addListener( ( final ListChangeListener.Change<? extends Screen> change ) -> {
                final PauseTransition pause = new PauseTransition( Duration.millis( 300 ) );
                pause.setOnFinished( ev -> Platform.runLater( () -> stage.setIconified( true ) ) );
                pause.play();
            } );
            listenersInstalled = true;
        }
        stage.toFront();
        stage.showAndWait();
    }

    /**
     * Same locking as the useAzure listener, applied directly because setting a selection equal to
     * the current one fires no change.
     */
    private void disableForAzure(boolean azure) {
        if(azure){
            useAzure.setSelected(true);
            username.setDisable(true);
            password.setDisable(true);
        }else {
            useAzure.setSelected(false);
            username.setDisable(false);
            password.setDisable(false);
        }

    }

    /**
     * Used instead of start when the last login failed. It shows the invalid-credentials error and
     * clears the password, which the binding also clears in the view model, then blocks until
     * close. The one-time stage listeners from start are not installed on this path.
     */
    private void startInvalidCredentials( final StageManager stageManager )
    {
        stageManager.registerStage( SettingsFormView.class.getName(), stage );
        stage.toFront();
        errorLabel.setText( Labels.getLabel("settings.form.invalid.credentials.label" ) );
        errorLabel.setVisible( true );
        password.clear();
        stage.showAndWait();
    }

    /**
     * Once a username is stored, the server URL and username are locked; an empty username leaves
     * both editable.
     */
    private void disableConnectionSettingsTextFields()
    {
        if( !"".equals( username.getText() ) )
        {
            serverURL.setDisable( true );
            username.setDisable( true );
        }
    }

    /**
     * Sets enable states from the loaded values. With no proxy, all proxy controls are disabled;
     * with auto-detect, the manual controls are disabled. With a manual proxy, the saved full URL
     * is split back into URL and port, and authentication is ticked when a username or password is
     * stored.
     */
    private void initializeProxySettingsFields()
    {
        if( !useProxy.isSelected() )
        {
            disableProxySettings( true );
        }
        else if( autoDetectProxy.isSelected() )
        {
            disableManProxySettings( true );
        }
        else
        {
            if( !useAzure.isSelected() )
            {
                viewModel.setUseAzure( false );
            }
            if( StringUtils.isNotEmpty( proxyFullUrl.getText() ) )
            {
                setProxyUrlAndPortValues( proxyFullUrl.getText() );
            }
            if( StringUtils.isNoneEmpty( proxyUsername.getText() ) || StringUtils.isNotEmpty( proxyPassword.getText() ) )
            {
                proxyAuthentication.setSelected( true );
            }
        }
    }

    /**
     * Drops the "http://" that updateProxyFullUrl adds, then splits at the first colon, so
     * "http://proxy.local:8080" gives "proxy.local" and "8080". A value without a colon becomes
     * the URL with an empty port.
     */
    private void setProxyUrlAndPortValues( final String fullUrl )
    {
        final String checkedFullUrl = StringUtils.removeStart( fullUrl == null ? "" : fullUrl, HTTP );
        final int colonPos = checkedFullUrl.indexOf( ":" );
        proxyUrl.setText( colonPos > -1 ? checkedFullUrl.substring( 0, colonPos ) : checkedFullUrl );
        proxyPort.setText( colonPos > -1 ? checkedFullUrl.substring( colonPos + 1 ) : "" );
    }

    private void disableProxySettings( final boolean disable )
    {
        autoDetectProxy.setDisable( disable );
        disableManProxySettings( disable );
    }

    private void disableManProxySettings( final boolean disable )
    {
        proxyUrlLabel.setDisable( disable );
        proxyPortLabel.setDisable( disable );
        proxyUrl.setDisable( disable );
        proxyFullUrl.setDisable( disable );
        proxyPort.setDisable( disable );
        proxyAuthentication.setDisable( disable );
        // Enabling does not touch the credential fields; they follow the authentication checkbox
        // instead.
        if( disable )
        {
            disableProxyAuthSettings( disable );
        }
    }

    private void disableProxyAuthSettings( final boolean disable )
    {
        proxyUsernameLabel.setDisable( disable );
        proxyPasswordLabel.setDisable( disable );
        proxyUsername.setDisable( disable );
        proxyPassword.setDisable( disable );
    }

    /**
     * Stops at the first empty field; text made only of whitespace counts as set.
     */
    private boolean mandatoryFieldsAreSet()
    {
        for( final TextInputControl field : mandatoryFields )
        {
            if( field.getText().isEmpty() )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * If getController returns null, the existing window is brought to front. With loadProperties,
     * the explicit config file is applied over the values that initialize already loaded, and only
     * on the normal start path.
     */
    public static void showSettingsForm( final SettingsCallback callback, final boolean loadProperties )
    {
        final StageManager stageManager = DependencyInjector.getInstance( StageManager.class );
        final SettingsFormView controller = getController( callback, stageManager );
        if( controller != null )
        {
            if( LoginStatus.isLoginFailed() )
            {
                controller.startInvalidCredentials( stageManager );
            }
            else
            {
                if( loadProperties )
                {
                    loadConfigProperties( controller, new File( Constants.EXPLICIT_CONFIG_FILE ) );
                }
                controller.start( stageManager );
            }
        }
        else
        {
            stageManager.bringToFront( SettingsFormView.class.getName() );
        }
    }

    /**
     * Returns null when a settings stage is already registered and also when the FXML fails to
     * load; loading calls initialize, which builds the stage.
     */
    protected static SettingsFormView getController( final SettingsCallback callback,
                                                     final StageManager stageManager )
    {
        if( stageManager.isRegistered( SettingsFormView.class.getName() ) )
        {
            return null;
        }
        final FXMLLoader loader = Dialogs.createLoader( "/view/SettingsForm.fxml" );
        SettingsFormView controller = null;
        try
        {
            loader.load();
            controller = loader.getController();
            controller.setCallback( callback );
        }
        catch( final IOException e )
        {
            log.fatal( "Unable to load settings dialog", e );
        }
        return controller;
    }

    public void setCallback( final SettingsCallback callback )
    {
        this.callback = Optional.ofNullable( callback );
    }

    /**
     * A missing file leaves all fields untouched, and read errors are only logged. The checkboxes
     * are applied before the proxy URL, port and user, so any clearing caused by disabling happens
     * first and does not wipe the file's values. The values reach the view model through the field
     * bindings.
     */
    protected static void loadConfigProperties( final SettingsFormView controller, final File configFile )
    {
        if( !configFile.exists() )
        {
            return;
        }
        try (final InputStream stream = new FileInputStream( configFile))
        {
            final Properties properties = new Properties();
            properties.load( stream );

            parseToStringField( properties, controller.serverURL, "SERVERURL");
            parseToStringField( properties, controller.username, "USERNAME");
            parseToDigitField( properties, controller.syncInterval, "INTERVAL");
            parseToBooleanCheckbox( properties, controller.proxyAuthentication, "PROXYAUTH");
            parseToBooleanCheckbox( properties, controller.useProxy, "USEPROXY");
            parseToBooleanCheckbox( properties, controller.useAzure, "USEAZURE");
            parseToBooleanCheckbox( properties, controller.autoDetectProxy, "AUTOPROXY");
            parseToStringField( properties, controller.proxyUrl, "PROXYURL");
            parseToDigitField( properties, controller.proxyPort, "PROXYPORT");
            parseToStringField( properties, controller.proxyUsername, "PROXYUSER");
        }
        catch( final IOException e )
        {
            log.error("There was an error reading the config file", e);
        }
    }

    /**
     * A missing key keeps the field's current text.
     */
    private static void parseToStringField( final Properties properties, final TextField field, final String property )
    {
        field.setText( Optional.ofNullable( properties.getProperty( property ) )
                        .orElseGet( field::getText ) );
    }

    /**
     * Only all-digit values are applied. A missing key becomes the string null through
     * String.valueOf, which fails the pattern, and a value such as 8o80 is ignored.
     */
    private static void parseToDigitField( final Properties properties, final TextField field, final String property )
    {
        final String digitProperty = properties.getProperty( property );
        if( String.valueOf( digitProperty ).matches( "[0-9]+" ) )
        {
            field.setText( digitProperty );
        }
    }

    /**
     * A missing key, or any value other than true in any letter case, unchecks the box.
     */
    private static void parseToBooleanCheckbox( final Properties properties, final CheckBox box, final String property )
    {
        box.setSelected( Boolean.parseBoolean( properties.getProperty( property ) ) );
    }

    /**
     * With Azure selected, the Azure check and login run first, and a failure stops here.
     * Otherwise the current form values are copied into fresh default settings, and proxy settings
     * are installed from them. The browse dialog then gets the current sync and do-not-sync folder
     * sets, and the folders it returns as not selected replace the do-not-sync list.
     */
    @FXML
    public void handleSelectRemoteSubdirectory()
    {
        boolean success = true;
        if(useAzure.isSelected()) {
            success = handleAzureSet();
        }
        if (success) {
            final ConnectionSettings settings = SettingsModel.createDefaultSettings();
            viewModel.copySettingsTo( settings );
            ProxyUtil.installProxySettings( settings );
            final Selection selection = new Selection( new HashSet<>( viewModel.getFoldersToSyncList() ),
                    new HashSet<>( viewModel.getFoldersNotToSyncList() ) );
            final Set<String> notSelectedFolders = BrowseCMISController.requestNotSelectedFolders( selection, settings );
            viewModel.setFoldersNotToSyncList( new ArrayList<>( notSelectedFolders ) );
        }
    }

    @FXML
    protected void handleNewFilter()
    {
        viewModel.addFilter( newFilter.getText() );
    }

    /**
     * Removes by selected index; both emptiness checks keep an index of -1 from reaching
     * removeFilter.
     */
    @FXML
    protected void handleRemoveFilter()
    {
        if( !blackListView.getItems().isEmpty() )
        {
            if( !blackListView.getSelectionModel().getSelectedItems().isEmpty() )
            {
                viewModel.removeFilter( blackListView.getSelectionModel().getSelectedIndex() );
            }
        }
    }

    /**
     * Closing here reports false, so the callback can tell a cancel from the successful close in
     * handleOK.
     */
    @FXML
    protected void handleClose()
    {
        close();
        if( callback.isPresent() )
        {
            callback.get().settingsClosed( false );
        }
    }

    /**
     * Stage.close does not fire the close-request handler, so it is called by hand with a null
     * event; the handler set on the stage must exist and accept null.
     */
    private void close()
    {
        stage.close();
        stage.getOnCloseRequest().handle( null );
    }

    public void setCloseButtonVisible( final boolean visible )
    {
        closeBtn.setVisible( visible );
    }

    /**
     * The FAQ address comes from the labels, and the browse runs as the OS handler's desktop
     * action. Nothing happens when the desktop API is unsupported; any failure, including a
     * malformed URI, is logged and shown in a dialog.
     */
    @FXML
    protected void goToFaq() throws IOException, URISyntaxException{
        final String faqUrl = Labels.getLabel("settings.form.controller.login.faq.url" );
        OSInfo.getOSHandler().runDesktopAction(() -> {
            try{
                if(Desktop.isDesktopSupported()){
                    Desktop.getDesktop().browse(new URI(faqUrl));
                }
            }catch(Exception e){
                log.error("FAQ Link (" + faqUrl + ") is invalid!", e);
                Dialogs.showExceptionAsynchron( Labels.getLabel("settings.form.controller.login.faq.invalid.url"  ) + " " + faqUrl, e );
            }
        });

    }
}
