package com.mibedor;

/**
 * The tables to download, for LoadView's download link: the community web pages, where tables are
 * downloaded and installed.
 */
public class DownloadView {

	private OFActivity activity;

	DownloadView(OFActivity activity) {
		this.activity = activity;
	}

	void enable() {
		activity.switchToWebviewTab(null);
	}
}
