/*
 * Formats game events (join, leave, chat, death, achievement) as Slack message text paired with
 * the escaped player name; the message and name have Slack's bold, code and italic markers
 * backslash-escaped first.
 */
package me.dalbenor.mods.slackbridge.formatting

object McToSlack {
  sealed trait Type
  object Type {
    case object Join extends Type
    case object Part extends Type
    case object Chat extends Type
    case object Death extends Type
    case object Achievement extends Type
  }

  /**
   * Join and Part ignore the message; each other case uses the escaped message, and Death and
   * Achievement wrap it in underscores for italics. The second element is always Some(escaped
   * user).
   */
  def format(t: Type, message: String, user: String): (String, Option[String]) = {
    val u = escape(user)
    val m = escape(message)

    t match {
      case Type.Join =>
        "_joined the game_" -> Some(u)
      case Type.Part =>
        "_left the game_" -> Some(u)
      case Type.Chat =>
        m -> Some(u)
      case Type.Death =>
        s"_${m}_" -> Some(u)
      case Type.Achievement =>
        s"_just earned the achievement *[${m}]*_" -> Some(u)
    }
  }

  private def preventUserPing(user: String): String = user
  private def escape(message: String): String =
    // A null or empty string is returned unchanged; otherwise "a_b*" becomes "a\_b\*".
    if (message == null || message.length <= 0) message
    else message.replace("*", "\\*").replace("`", "\\`").replace("_", "\\_")
}
