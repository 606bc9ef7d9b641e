/*
 * Works out the handset family once and keeps it as a small code. configure maps that code to
 * soft-key, cancel and confirm key codes and to a keypad map, then sets row height, the image
 * memory budget from getHeapSize, and icon sizes taken from cached images 6 and 7. getExtraFlag
 * lets the header icon shift right on platform 1 while the downloader is busy.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PlatformUtil {
	/**
	 * -1 means not detected yet; getPlatform fills it on first use and then returns the cached
	 * value.
	 */
	private static int platformType = -1;

	public static int getExtraFlag() {
		if (getPlatform() == 1) {
			return MapDownloader.shared_busy ? 11 : 0;
		}
		return 0;
	}

	public static int getPlatform() {
		platformType = (platformType == -1) ? detectPlatform() : platformType;
		return platformType;
	}

	private static int detectPlatform() {
		String platform;
		// A missing property becomes an empty string, which matches no test and falls through to
		// the class probes.
		if ((platform = System.getProperty("microedition.platform")) == null) {
			platform = "";
		}
		// The first pair of substrings yields 1 and the second yields 2, through the returns after
		// each nested block. The later tests give 3, 4, 5, 8, 9, 10 and 11.
		if (platform.indexOf("Nokia") == -1 && platform.indexOf("NOKIA") == -1) {
			if (platform.indexOf("Sony") == -1 && platform.indexOf("SONY") == -1) {
				if (platform.startsWith("MOTOROLA") || platform.startsWith("Motorola")) {
					return 3;
				}
				if (platform.startsWith("BENQ") || platform.startsWith("Benq")) {
					return 4;
				}
				// Upper-casing first makes this test match in any letter case.
				if (platform.toUpperCase().indexOf("SIEM") != -1) {
					return 5;
				}
				if (platform.indexOf("SAGEM") != -1 || platform.indexOf("sagem") != -1) {
					return 8;
				}
				if (platform.indexOf("intent JTE") != -1) {
					return 9;
				}
				if (platform.indexOf("Jbed-FastDAC") != -1) {
					return 10;
				}
				if (platform.startsWith("RIM")) {
					return 11;
				}
				// Fall back to probing vendor-specific API classes
				try {
					Class.forName("com.nokia.mid.ui.DirectUtils");
					return 1;
				} catch (Throwable err) {
					try {
						Class.forName("com.motorola.multimedia.Vibrator");
						return 3;
					} catch (Throwable err2) {
						try {
							Class.forName("com.motorola.phonebook.PhoneBookRecord");
							return 3;
						} catch (Throwable err3) {
							try {
								Class.forName("com.motorola.graphics.j3d.Effect3D");
								return 3;
							} catch (Throwable err4) {
								try {
									Class.forName("com.motorola.multimedia.Lighting");
									return 3;
								} catch (Throwable err5) {
									try {
										Class.forName("com.motorola.multimedia.FunLight");
										return 3;
									} catch (Throwable err6) {
										try {
											Class.forName("com.siemens.mp.game.Light");
											return 5;
										} catch (Throwable err7) {
											try {
												Class.forName("com.siemens.mp.io.File");
												return 5;
											} catch (Throwable err8) {
												try {
													Class.forName("com.samsung.util.AudioClip");
													return 6;
												} catch (Throwable err9) {
													try {
														Class.forName("com.samsung.util.Vibration");
														return 6;
													} catch (Throwable err10) {
														try {
															Class.forName("mmpp.media.MediaPlayer");
															return 7;
														} catch (Throwable err11) {
															try {
																Class.forName("mmpp.phone.Phone");
																return 7;
															} catch (Throwable err12) {
																try {
																	Class.forName("mmpp.lang.MathFP");
																	return 7;
																} catch (Throwable err13) {
																	try {
																		Class.forName("mmpp.media.BackLight");
																		return 7;
																	} catch (Throwable err14) {
																		return 0;
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Reached only when the second substring test matched, because every path inside the
			// block returns.
			return 2;
		}
		return 1;
	}

	/**
	 * Tries three system properties in turn and keeps the first size found. If none gives a size,
	 * false falls back to totalMemory, or 262144 if that fails. true instead probes or estimates
	 * the heap.
	 */
	public static int getHeapSize(boolean forFramework) {
		int size = 0;
		try {
			// This size is capped at 2097152 bytes; the next one is capped at 1572864.
			if (System.getProperty("com.sonyericsson.java.platform") != null) {
				size = (int) Math.min(2097152L, Runtime.getRuntime().totalMemory());
			}
		} catch (Exception ex) {
		}
		try {
			if (size == 0 && System.getProperty("com.sonyericsson.imei") != null) {
				size = (int) Math.min(1572864L, Runtime.getRuntime().totalMemory());
			}
		} catch (Exception ex) {
		}
		try {
			String prop;
			if (size == 0 && (prop = System.getProperty("com.nokia.memoryramfree")) != null) {
				// The property is parsed as an int; a parse failure is swallowed and leaves size
				// at 0.
				size = Integer.parseInt(prop);
			}
		} catch (Exception ex) {
		}
		if (!forFramework) {
			try {
				if (size == 0) {
					size = (int) Runtime.getRuntime().totalMemory();
				}
			} catch (Exception | Error ex) {
				size = 262144;
			}
		} else if (size == 0) {
			int initial = (int) Runtime.getRuntime().totalMemory();
			int discovered = 0;
			if (initial < 2097152) {
				try {
					// Allocate chunks until the reported heap grows to 2 MB or memory runs out
					Vector chunks = new Vector();
					do {
						try {
							chunks.addElement(new byte[8192]);
							discovered = Math.max(discovered, (int) Runtime.getRuntime().totalMemory());
						} catch (Exception ex) {
						}
					} while (discovered < 2097152);
				} catch (Error | Exception ex) {
				}
				try {
					Thread.sleep(300L);
				} catch (Exception ex) {
				}
				// The result is the largest of the three readings, capped at 2 MB. For example,
				// initial 1,000,000 and discovered 1,800,000 give 1,800,000.
				size = Math.min(2097152, Math.max(initial, Math.max(discovered, (int) Runtime.getRuntime().totalMemory())));
				// The probe blocks are out of scope by now; two collections and a pause let them
				// be reclaimed.
				System.gc();
				System.gc();
				try {
					Thread.sleep(300L);
				} catch (Exception ex) {
				}
			} else if (initial < 4194304) {
				// Between 2 MB and 4 MB the size is fixed at 2 MB; from 4 MB up it is half, so
				// 6,000,000 gives 3,000,000.
				size = 2097152;
			} else {
				size = initial / 2;
			}
		}
		return size;
	}

	/**
	 * Platform 11 sets only extendedKeys, and any unlisted code leaves every key field unchanged.
	 * extendedKeys is only ever set to true here, never back to false.
	 */
	public static void configure(int platform) {
		Image img;
		switch (platform) {
			case 0:
				Strings.leftSoftKey = -6;
				Strings.rightSoftKey = -7;
				Strings.cancelKey = -8;
				Strings.altCancelKey = -8;
				Strings.confirmKey = 8;
				Strings.extendedKeys = true;
				TextInputField.CYRILLIC_KEYS = Strings.keyMapNokia;
				break;
			case 1:
				Strings.leftSoftKey = -6;
				Strings.rightSoftKey = -7;
				Strings.cancelKey = -8;
				Strings.altCancelKey = 8;
				Strings.confirmKey = 10;
				TextInputField.CYRILLIC_KEYS = Strings.keyMapNokia;
				break;
			case 2:
				Strings.leftSoftKey = -6;
				Strings.rightSoftKey = -7;
				Strings.cancelKey = -11;
				Strings.altCancelKey = -8;
				Strings.confirmKey = 8;
				TextInputField.CYRILLIC_KEYS = Strings.keyMapSonyEricsson;
				break;
			case 3:
				Strings.leftSoftKey = -21;
				Strings.rightSoftKey = -22;
				Strings.cancelKey = 1234567;
				Strings.altCancelKey = 1234567;
				Strings.confirmKey = 8;
				TextInputField.CYRILLIC_KEYS = Strings.keyMapMotorola;
				break;
			case 4:
				Strings.leftSoftKey = -6;
				Strings.rightSoftKey = -7;
				Strings.cancelKey = 1234567;
				Strings.altCancelKey = 1234567;
				Strings.confirmKey = 8;
				TextInputField.CYRILLIC_KEYS = Strings.keyMapBenq;
				break;
			case 5:
				Strings.leftSoftKey = -1;
				Strings.rightSoftKey = -4;
				Strings.cancelKey = 1234567;
				Strings.altCancelKey = 1234567;
				Strings.confirmKey = 8;
				TextInputField.CYRILLIC_KEYS = Strings.keyMapSiemens;
				break;
			case 6:
				Strings.leftSoftKey = -6;
				Strings.rightSoftKey = -7;
				Strings.cancelKey = -8;
				Strings.altCancelKey = -8;
				Strings.confirmKey = 8;
				TextInputField.CYRILLIC_KEYS = Strings.keyMapNokia;
				break;
			case 7:
				Strings.leftSoftKey = -6;
				Strings.rightSoftKey = -7;
				Strings.cancelKey = -16;
				Strings.altCancelKey = -16;
				Strings.confirmKey = 8;
				Strings.extendedKeys = true;
				TextInputField.CYRILLIC_KEYS = Strings.keyMapSonyEricsson;
				break;
			case 8:
				Strings.leftSoftKey = -7;
				Strings.rightSoftKey = -6;
				Strings.cancelKey = -8;
				Strings.altCancelKey = -8;
				Strings.confirmKey = 8;
				TextInputField.CYRILLIC_KEYS = Strings.keyMapSiemens;
				break;
			case 9:
				Strings.leftSoftKey = 0xe001;
				Strings.rightSoftKey = 0xe002;
				Strings.cancelKey = 8;
				Strings.altCancelKey = 8;
				Strings.confirmKey = 8;
				TextInputField.CYRILLIC_KEYS = Strings.keyMapSonyEricsson;
				break;
			case 10:
				Strings.leftSoftKey = -6;
				Strings.rightSoftKey = -7;
				Strings.cancelKey = -8;
				Strings.altCancelKey = -8;
				Strings.confirmKey = 8;
				TextInputField.CYRILLIC_KEYS = Strings.keyMapSonyEricsson;
				Strings.extendedKeys = true;
				break;
			case 11:
				Strings.extendedKeys = true;
				break;
			default:
				break;
		}
		// Every platform then gets the same row height and memory budget; the budget uses
		// getHeapSize(false), so no probing happens here.
		Item.rowHeight = 18;
		ImageCache.memoryBudget = getHeapSize(false);
		img = ImageCache.loadImage(6);
		LineItem.lineHeight = img.getHeight();
		img = ImageCache.loadImage(7);
		Strings.iconSize = img.getHeight();
		// Integer math: icon size 24 gives 16, and 20 gives 13.
		Strings.smallIconSize = Strings.iconSize * 2 / 3;
	}
}
