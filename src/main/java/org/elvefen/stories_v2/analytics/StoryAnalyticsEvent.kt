/*
 * Each constant carries the event name sent to the sink. Analytics reads wireName, not the enum
 * name, so a constant can be renamed without changing what is logged.
 */
package org.elvefen.stories_v2.analytics

/** Analytics event names for the story product flows. */
enum class StoryAnalyticsEvent(val wireName: String) {
  PREMIUM_CLICK("Story_Premium_Click"),
  VIEWERS_OPEN("Story_Viewers_Open"),
  VIEWERS_SHOWN("Story_Viewers_Shown"),
  VIEWERS_CLICK("Story_Viewers_Click"),
  MENU_OPEN("Story_Menu_Open"),
  MENU_CLICK("Story_Menu_Click"),
  NOTIFY_RESULT("Story_Notify_Result"),
  ANONYMOUS_OPEN("Story_Anonymous_Open"),
  ANONYMOUS_ACTION("Story_Anonymous_Action"),
  ANONYMOUS_CHANGED("Story_Anonymous_Changed"),
  AUDIENCE_SHOWN("Story_Audience_Shown"),
  AUDIENCE_CLICK("Story_Audience_Click"),
  AUDIENCE_CHANGED("Story_Audience_Changed"),
  AUDIENCE_PICKER_ACTION("Story_Audience_Picker_Action"),
  PUBLISH_CLICK("Story_Publish_Click"),
}
