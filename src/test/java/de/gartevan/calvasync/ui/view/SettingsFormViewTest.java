/*
 * Tests the settings form by reading its private controls and view model through reflection.
 * Control changes and calls to the button handlers run on the FX thread. Each test first writes
 * new settings for the local test server into the shared model, which also deletes any saved
 * settings file. It can then change the returned settings object before opening a new form. The
 * form reports OK or close through the accepted callback. Saving is checked by reading
 * settings.xml back with a separate SettingsModel.
 */
package de.gartevan.calvasync.ui.view;

import static de.gartevan.calvasync.ui.FxTestSupport.field;
import static de.gartevan.calvasync.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.ProxySettings;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.FxTestSupport;
import de.gartevan.calvasync.ui.StageManager;
import de.gartevan.calvasync.ui.viewmodel.SettingsFormViewModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsFormViewTest {

    /**
     * JUnit gives each test a new empty directory, which serves as the local sync folder.
     */
    @TempDir
    Path localDir;

    /**
     * Stays null until the form calls back. The OK tests poll it with waitFor rather than reading
     * it right after handleOK returns.
     */
    private final AtomicReference<Boolean> accepted = new AtomicReference<>();

    @BeforeAll
    static void startFx() {
        // The toolkit must be running before openForm queues work on the FX thread.
        FxTestSupport.startToolkit();
    }

    private SettingsFormView openForm() throws Exception {
        // The form is built on the FX thread because creating it makes JavaFX nodes.
        return onFx(() -> SettingsFormView.getController(accepted::set, DependencyInjector.getInstance(StageManager.class)));
    }

    private static String text(final SettingsFormView view, final String name) throws Exception {
        final Object control = field(view, name);
        // Any control that is neither a Label nor a TextField (or a subclass such as
        // PasswordField) fails here with a ClassCastException.
        return control instanceof Label ? ((Label) control).getText() : ((TextField) control).getText();
    }

    @Test
    void showsSavedSettingsAndRefusesEmptyOrOutOfRangeFields() throws Exception {
        // The interval is set on the returned settings before the form opens, so the form shows
        // "30".
        FxTestSupport.useStubSettings(localDir).setSyncinterval(30);
        final SettingsFormView view = openForm();

        assertEquals(FxTestSupport.STUB_USER, text(view, "username"));
        assertEquals(FxTestSupport.STUB_PASSWORD, text(view, "password"));
        assertEquals("A1", text(view, "repository"));
        assertEquals("30", text(view, "syncInterval"));
        assertEquals(localDir.toString().replace('\\', '/'), text(view, "localBaseDir"));

        final TextField repository = field(view, "repository");
        final Label errorLabel = field(view, "errorLabel");
        // With the mandatory repository field empty, OK shows the mandatory-fields error. Nothing
        // is saved, which the file check at the end confirms.
        onFx(() -> {
            repository.setText("");
            view.handleOK();
        });
        assertTrue(errorLabel.isVisible());
        assertEquals(Labels.getLabel("settings.form.mandatory.fields.error.label"), errorLabel.getText());

        final TextField syncInterval = field(view, "syncInterval");
        onFx(() -> {
            repository.setText("A1");
            syncInterval.setText("2000");
            view.handleOK();
        });
        // A value of 2000 is out of range. The form writes 1500 back into the field and shows the
        // sync interval error.
        assertEquals("1500", syncInterval.getText());
        assertEquals(Labels.getLabel("settings.form.invalid.sync.interval.error"), errorLabel.getText());
        // useStubSettings deleted the file, and neither OK above passed validation, so no settings
        // file may exist.
        assertFalse(Files.exists(FxTestSupport.settingsFile()));
    }

    @Test
    void okTestsTheConnectionThenSavesAndCloseReportsFalse() throws Exception {
        FxTestSupport.useStubSettings(localDir);
        final SettingsFormView view = openForm();

        // With valid fields, OK is expected to test the connection and save. Only after that does
        // the callback receive true, which the wait below detects.
        onFx(view::handleOK);
        FxTestSupport.waitFor(() -> accepted.get() != null);

        assertTrue(accepted.get());
        final String xml = Files.readString(FxTestSupport.settingsFile());
        assertFalse(xml.contains("<password>" + FxTestSupport.STUB_PASSWORD + "</password>"));
        final SettingsModel loaded = new SettingsModel();
        loaded.loadSettings(FxTestSupport.settingsFile(), FxTestSupport.settingsFile().resolveSibling("settings_bak.xml"));
        assertEquals(FxTestSupport.STUB_PASSWORD, loaded.getConnectionSettings().getRemoteEndpoint().getPassword());

        // The reset lets the second form's callback be seen. The value is read without waiting, so
        // handleClose must have called back before onFx returns; otherwise assertFalse would fail
        // on a null.
        accepted.set(null);
        final SettingsFormView second = openForm();
        onFx(second::handleClose);
        assertFalse(accepted.get());
    }

    @Test
    void failedConnectionTestShowsErrorAndSavesNothing() throws Exception {
        final ConnectionSettings settings = FxTestSupport.useStubSettings(localDir);
        // Changing the address on the returned settings before the form opens makes the form test
        // a server whose connection check fails.
        settings.getRemoteEndpoint().setDirectory("http://127.0.0.1:9/cmis/browser");
        final SettingsFormView view = openForm();
        final Label errorLabel = field(view, "errorLabel");

        onFx(view::handleOK);
        FxTestSupport.waitFor(errorLabel::isVisible);

        assertEquals(Labels.getLabel("settings.form.connection.error.label"), errorLabel.getText());
        // A failed connection test must not call the callback at all.
        assertEquals(null, accepted.get());
        assertFalse(Files.exists(FxTestSupport.settingsFile()));
    }

    @Test
    void savedManualProxyShowsAsHostAndPortAndIsKept() throws Exception {
        // The proxy is stored as one URL. The form is expected to show host and port in separate
        // fields, and copySettingsTo must join them back into the same URL with proxy use still
        // switched on.
        final ProxySettings proxy = FxTestSupport.useStubSettings(localDir).getProxySettings();
        proxy.setUseProxy(true);
        proxy.setUrl("http://proxy.local:3128");
        final SettingsFormView view = openForm();

        assertEquals("proxy.local", text(view, "proxyUrl"));
        assertEquals("3128", text(view, "proxyPort"));

        final SettingsFormViewModel viewModel = field(view, "viewModel");
        final ConnectionSettings copy = SettingsModel.createDefaultSettings();
        viewModel.copySettingsTo(copy);
        assertTrue(copy.getProxySettings().isUseProxy());
        assertEquals("http://proxy.local:3128", copy.getProxySettings().getUrl());
    }

    @Test
    void ignoreListEntriesAreAddedRemovedAndSavedWithOk() throws Exception {
        FxTestSupport.useStubSettings(localDir);
        final SettingsFormView view = openForm();
        final TextField newFilter = field(view, "newFilter");
        final ListView<String> blackListView = field(view, "blackListView");

        // All steps run in one FX task, so they happen in this order. "~*" must already be in the
        // default ignore list, because select on a value that is not in the list selects nothing
        // and nothing would be removed.
        onFx(() -> {
            newFilter.setText("*.bak");
            view.handleNewFilter();
            blackListView.getSelectionModel().select("~*");
            view.handleRemoveFilter();
            view.handleOK();
        });
        FxTestSupport.waitFor(() -> accepted.get() != null);

        final SettingsModel loaded = new SettingsModel();
        // The backup path names a file that does not exist, so the assertions rest on settings.xml
        // alone.
        loaded.loadSettings(FxTestSupport.settingsFile(), Paths.get(FxTestSupport.settingsFile() + ".none"));
        assertTrue(loaded.getConnectionSettings().getBlacklist().contains("*.bak"));
        assertFalse(loaded.getConnectionSettings().getBlacklist().contains("~*"));
    }
}
