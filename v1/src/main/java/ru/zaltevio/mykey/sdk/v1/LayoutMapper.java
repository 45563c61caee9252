/*
 * Holds the layout resource ids the SDK inflates for dialogs, list rows and custom views, plus a
 * fragments group. Each id starts from a built-in default that apps may replace. Apps reach the
 * four groups through the getters here. The group constructors are package-private, so only this
 * package creates them. Each setter stores the new id and then sets the used flag on the mapper
 * returned by MyKey.getLayoutsMapper(). That flag is read back within the package through isUsed.
 */
package ru.zaltevio.mykey.sdk.v1;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.util.HashMap;

/**
 * Можно переопределить любой из ресурсов по разметке экрана, всплывающего окна или элемента списка.
 */
public final class LayoutMapper {
    private final FragmentsLayouts fragments = new FragmentsLayouts();
    private final DialogsLayouts dialogs = new DialogsLayouts();
    private final ListsItems listItems = new ListsItems();
    private final CustomViews customViews = new CustomViews();
    /**
     * False at construction. Any setter in the nested groups turns it on, and setUsed can also
     * change it from inside the package.
     */
    private boolean used = false;

    /**
     * Package-private, so apps cannot build their own mapper and must use the one reached through
     * MyKey.getLayoutsMapper().
     */
    LayoutMapper() {
    }

    void setUsed(boolean used) {
        this.used = used;
    }

    boolean isUsed() {
        return used;
    }

    @NonNull
    public FragmentsLayouts getFragments() {
        return fragments;
    }

    @NonNull
    public DialogsLayouts getDialogs() {
        return dialogs;
    }

    @NonNull
    public ListsItems getListItems() {
        return listItems;
    }

    @NonNull
    public CustomViews getCustomViews() {
        return customViews;
    }

    /**
     * Adds nothing to BaseFragmentsCustomLayouts beyond a package-private constructor, so apps
     * cannot create their own instance.
     */
    public static final class FragmentsLayouts extends BaseFragmentsCustomLayouts {
        FragmentsLayouts() {
        }
    }

    /**
     * Layouts for the loader, message and security-warning dialogs, plus per-title message layouts
     * kept in messageDialogLayoutIds.
     */
    public static final class DialogsLayouts {
        private int loaderDialogLayoutId = R.layout.mykey_dialog_loader;
        private int messageDialogLayoutId = R.layout.mykey_dialog_message;
        private int securityWarningDialogLayoutId = R.layout.mykey_dialog_security_warning;
        /**
         * Map from a title string resource id to a layout id. A second entry for the same
         * title replaces the earlier layout.
         */
        private final HashMap<Integer, Integer> messageDialogLayoutIds = new HashMap<>();

        DialogsLayouts() {
        }

        /**
         * Both ids are stored as given, with no check that they name real resources.
         */
        public void addLayoutIdForMessageDialog(@StringRes int titleId, @LayoutRes int messageDialogLayoutId) {
            messageDialogLayoutIds.put(titleId, messageDialogLayoutId);
        }

        /**
         * Returns the live map itself, not a copy, so changes a caller in this package makes alter
         * the stored entries.
         */
        HashMap<Integer, Integer> getMessageDialogLayoutIds() {
            return messageDialogLayoutIds;
        }

        @LayoutRes
        public int getLoaderDialogLayoutId() {
            return loaderDialogLayoutId;
        }

        /**
         * Call only once MyKey has an instance. getLayoutsMapper returns null when there is none,
         * and this line then dereferences that result. The id is stored before the flag is set.
         */
        public void setLoaderDialogLayoutId(@LayoutRes int loaderDialogLayoutId) {
            this.loaderDialogLayoutId = loaderDialogLayoutId;
            MyKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getMessageDialogLayoutId() {
            return messageDialogLayoutId;
        }

        public void setMessageDialogLayoutId(@LayoutRes int messageDialogLayoutId) {
            this.messageDialogLayoutId = messageDialogLayoutId;
            MyKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getSecurityWarningDialogLayoutId() {
            return securityWarningDialogLayoutId;
        }

        public void setSecurityWarningDialogLayoutId(@LayoutRes int securityWarningDialogLayoutId) {
            this.securityWarningDialogLayoutId = securityWarningDialogLayoutId;
            MyKey.getLayoutsMapper().setUsed(true);
        }
    }

    /**
     * Default layouts for four kinds of list rows: documents, operation info, profile info and
     * document pages.
     */
    public static final class ListsItems {
        private int documentItemLayoutId = R.layout.mykey_item_document;
        private int operationInfoItemLayoutId = R.layout.mykey_item_operation_info;
        private int profileInfoItemLayoutId = R.layout.mykey_item_profile_info;
        private int documentPageItemLayoutId = R.layout.mykey_item_document_page;

        ListsItems() {
        }

        @LayoutRes
        public int getDocumentItemLayoutId() {
            return documentItemLayoutId;
        }

        /**
         * Like every setter here, it stores any int given and then marks the shared mapper as
         * used. So it relies on MyKey holding an instance at call time.
         */
        public void setDocumentItemLayoutId(@LayoutRes int documentItemLayoutId) {
            this.documentItemLayoutId = documentItemLayoutId;
            MyKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getOperationInfoItemLayoutId() {
            return operationInfoItemLayoutId;
        }

        public void setOperationInfoItemLayoutId(@LayoutRes int operationInfoItemLayoutId) {
            this.operationInfoItemLayoutId = operationInfoItemLayoutId;
            MyKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getProfileInfoItemLayoutId() {
            return profileInfoItemLayoutId;
        }

        public void setProfileInfoItemLayoutId(@LayoutRes int profileInfoItemLayoutId) {
            this.profileInfoItemLayoutId = profileInfoItemLayoutId;
            MyKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getDocumentPageItemLayoutId() {
            return documentPageItemLayoutId;
        }

        public void setDocumentPageItemLayoutId(@LayoutRes int documentPageItemLayoutId) {
            this.documentPageItemLayoutId = documentPageItemLayoutId;
            MyKey.getLayoutsMapper().setUsed(true);
        }
    }

    /**
     * Defaults for the keyboard view, the PIN view and the document view options menu layout.
     */
    public static final class CustomViews {
        private int keyboardLayoutId = R.layout.mykey_layout_keyboard;
        private int pinLayoutId = R.layout.mykey_layout_pin;
        private int menuDocumentViewOptionsLayoutId = R.layout.mykey_menu_document_view_options;

        CustomViews() {
        }

        @LayoutRes
        public int getKeyboardLayoutId() {
            return keyboardLayoutId;
        }

        /**
         * The new keyboard layout is stored before the mapper is flagged. The stored id is
         * therefore already changed if the flagging step fails.
         */
        public void setKeyboardLayoutId(@LayoutRes int keyboardLayoutId) {
            this.keyboardLayoutId = keyboardLayoutId;
            MyKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getPinLayoutId() {
            return pinLayoutId;
        }

        public void setPinLayoutId(@LayoutRes int pinLayoutId) {
            this.pinLayoutId = pinLayoutId;
            MyKey.getLayoutsMapper().setUsed(true);
        }

        @LayoutRes
        public int getMenuDocumentViewOptionsLayoutId() {
            return menuDocumentViewOptionsLayoutId;
        }

        public void setMenuDocumentViewOptionsLayoutId(@LayoutRes int menuDocumentViewOptionsLayoutId) {
            this.menuDocumentViewOptionsLayoutId = menuDocumentViewOptionsLayoutId;
            MyKey.getLayoutsMapper().setUsed(true);
        }
    }
}
