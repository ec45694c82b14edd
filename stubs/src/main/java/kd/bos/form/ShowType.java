// Stand-in for the platform's ways of showing a page.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, InContainer, MainNewTabPage, NewWindow, Floating, InCurrentForm, NewTabPage
}
