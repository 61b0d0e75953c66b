// Stand-in for the Umeng social SDK (not available here): the content of a QZone share.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
