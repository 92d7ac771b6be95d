package com.pelnono.programs.binder;

/**
 * Util class to request focus in a search field.
 */
class SearchFocusTask implements Runnable {
    private final BinderProgram.SearchFieldListener listener;

    /**
     * CTor.
     *
     * @param listener  the listener calling this task.
     */
    SearchFocusTask(BinderProgram.SearchFieldListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.binder.searchEntryField.requestFocus();

        // Null or empty text puts the caret at 0. Otherwise the whole text is selected so typing
        // replaces it.
        if ((listener.binder.searchEntryField.getText() == null) ||
                (listener.binder.searchEntryField.getText().length() == 0)) {
            listener.binder.searchEntryField.setCaretPosition(0);
        } else {
            listener.binder.searchEntryField.selectAll();
        }
    }
}
