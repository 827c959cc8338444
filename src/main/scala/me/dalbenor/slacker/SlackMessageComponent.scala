/*
 * Splits raw message text into plain-text runs and the angle-bracket tokens between them, each
 * token turned into a channel, user, special or link component. Every component's text prefers the
 * token's display part after the pipe.
 */
package me.dalbenor.slacker

sealed trait SlackMessageComponent {
	def text: String
}

object SlackMessageComponent {
	case class Text(text: String) extends SlackMessageComponent
	case class UserRef(user: SlackUser, display: Option[String]) extends SlackMessageComponent {
		override def text: String = display.getOrElse(s"@${user.name}")
	}
	case class ChannelRef(channel: SlackChannel, display: Option[String]) extends SlackMessageComponent {
		override def text: String = display.getOrElse(s"#${channel.name}")
	}
	case class Link(link: String, display: Option[String]) extends SlackMessageComponent {
		override def text: String = display.getOrElse(link)
	}
	case class Special(name: String, display: Option[String]) extends SlackMessageComponent {
		override def text: String = display.getOrElse(s"@$name")
	}

	/**
	 * Group 1 takes everything before the first pipe and group 2, which is optional, takes what
	 * follows, so "<!here|hi>" yields "!here" and "hi".
	 */
	private val pat = """<([^|]*?)(?:\|(.*?))?>""".r

	def parse(str: String, bot: BotState): List[SlackMessageComponent] = {
		val builder = List.newBuilder[SlackMessageComponent]
		val matches = pat findAllIn str
		var index = 0
		// Adds text only when non-empty, so adjacent tokens produce no empty Text.
		def addText(end: Int): Unit = {
			if(end > index) {
				builder += Text(str.substring(index, end))
			}
		}

		for(m <- matches.matchData) {
			addText(m.start)
			val compText = m.group(1)
			// Group 2 is null when the token has no pipe, hence the Option.
			val compDisp = Option(m.group(2))
			if(compText startsWith "#C") {
				// Drops only the sigil, so "#C12" looks up "C12".
				val id = compText substring 1
				val channel = bot channel id
				builder += ChannelRef(channel, compDisp)
			} else if(compText startsWith "@U") {
				val id = compText substring 1
				val user = bot user id
				builder += UserRef(user.left.get, compDisp)
			} else if(compText startsWith "!") {
				val name = compText.substring(1)
				builder += Special(name, compDisp)
			} else {
				builder += Link(compText, compDisp)
			}

			index = m.end
		}
		// Keeps text after the last token, or the whole string when nothing matched.
		addText(str.length)

		builder.result()
	}
}
