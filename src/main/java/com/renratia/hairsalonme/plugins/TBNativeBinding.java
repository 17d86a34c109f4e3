package com.renratia.hairsalonme.plugins;

/**
 * Keeps what the game handed in, here the name of the game object that receives the photo.
 */
public class TBNativeBinding {

	private static TBNativeBinding instance;

	private String gameObjectName;

	public static synchronized TBNativeBinding getInstance()
	{
		if (instance == null) {
			instance = new TBNativeBinding();
		}
		return instance;
	}

	public String getGameObjectName()
	{
		return gameObjectName;
	}

	public void setGameObjectName(String gameObjectName)
	{
		this.gameObjectName = gameObjectName;
	}

}
