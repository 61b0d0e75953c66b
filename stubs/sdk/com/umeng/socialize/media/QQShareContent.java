// Stand-in for the Umeng social SDK (not available here): the content of a QQ share.
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
