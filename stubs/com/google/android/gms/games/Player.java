// Stand-in for a Play Games player (not the real library): the local player, named and pictured
// after his id; his pictures are content URIs the image manager loads.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
	public final String id;
	public final String name;
	public final Uri icon, hiResIcon;

	public Player(String id) {
		this.id = id;
		name = "Player " + id.substring(0, 6);
		icon = Uri.parse("content://games/players/" + id + "/icon");
		hiResIcon = Uri.parse("content://games/players/" + id + "/icon-hires");
	}

	/** The player id. */
	public String getPlayerId() {
		return id;
	}
}
