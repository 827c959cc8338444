/*
 * Turns raw Slack real-time JSON into typed events in two stages. Event.apply reads the "type" and
 * "subtype" keys and has Gson fill the matching private case class. That class's slackEvent then
 * resolves its ids against a BotState and returns a public SlackEvent or SlackMessage. Both stages
 * return Option, so unknown input gives None rather than an error.
 */
package me.dalbenor.slacker

import java.lang.reflect.Type

import com.google.gson.{Gson, JsonObject}
import com.google.gson.reflect.TypeToken
import me.dalbenor.slacker.Contracts.{Channel, Group, User}

/**
 * Raw message events that are still keyed by string ids. recipient is the channel id and user is
 * the sender id, which BotMessage takes from bot_id.
 */
private[slacker] sealed trait Message extends Event {
  def recipient: String
  def user: String
}

private[slacker] object Message {
  case class Normal(channel: String, user: String, text: String) extends Message {
    override def recipient = channel
    override def slackEvent(bot: BotState) =
      // The text is parsed against the bot state into components, and their text is joined back
      // together with no separator.
      Some(SlackMessage.Normal(bot.recipient(recipient), bot.user(user), SlackMessageComponent.parse(text, bot).map(_.text).mkString))
  }
  case class BotMessage(channel: String, username: String, text: String, bot_id: String) extends Message {
    override def recipient = channel
    override def user = bot_id
    override def slackEvent(bot: BotState) =
      // Gson leaves an absent username field null, and Option(null) turns that into None.
      Some(SlackMessage.BotMessage(bot.recipient(recipient), bot_id, text, Option(username)))
  }
  case class GroupJoin(channel: String, user: String) extends Message {
    override def recipient = channel
    override def slackEvent(bot: BotState) =
      // Join and leave messages resolve their channel id through bot.group, not bot.recipient.
      Some(SlackMessage.GroupJoin(bot.group(channel), bot.user(user)))
  }
  case class GroupLeave(channel: String, user: String) extends Message {
    override def recipient = channel
    override def slackEvent(bot: BotState) =
      Some(SlackMessage.GroupLeave(bot.group(channel), bot.user(user)))
  }
}

private[slacker] sealed trait Event {
  def slackEvent(bot: BotState): Option[SlackEvent]
}

private[slacker] object Event {

  case object Hello extends Event {
    override def slackEvent(bot: BotState) =
      Some(SlackEvent.Hello)
  }

  // Channel events
  case class GroupJoined(channel: Group) extends Event {
    override def slackEvent(bot: BotState) =
      Some(SlackEvent.GroupJoined(bot.group(channel.id)))
  }
  case class GroupLeft(channel: String) extends Event {
    override def slackEvent(bot: BotState) =
      Some(SlackEvent.GroupLeft(bot.group(channel)))
  }

  case class ChannelCreated(channel: Channel) extends Event {
    override def slackEvent(bot: BotState) =
      Some(SlackEvent.ChannelCreate(bot.channel(channel.id)))
  }
  case class ChannelDeleted(channel: String) extends Event {
    override def slackEvent(bot: BotState) =
      Some(SlackEvent.ChannelDeleted(bot.channel(channel)))
  }

  // Team join
  case class TeamJoined(user: User) extends Event {
    override def slackEvent(bot: BotState) =
      Some(SlackEvent.NewUser(bot.user(user.id).left.get))
  }

  /**
   * Each anonymous TypeToken subclass captures a full Type, so Gson can build that case class
   * reflectively. It fills fields by matching JSON keys to parameter names, for example bot_id.
   */
  private object Types {
    object Message {
      /**
       * The _root_ prefix is needed because inside Types the name Message would resolve to this
       * nested object instead of the top-level Message.
       */
      val Normal      = new TypeToken[_root_.me.dalbenor.slacker.Message.Normal]() {}.getType
      val BotMessage  = new TypeToken[_root_.me.dalbenor.slacker.Message.BotMessage]() {}.getType
      val GroupJoin   = new TypeToken[_root_.me.dalbenor.slacker.Message.GroupJoin]() {}.getType
      val GroupLeave  = new TypeToken[_root_.me.dalbenor.slacker.Message.GroupLeave]() {}.getType
    }

    val GroupJoined     = new TypeToken[Event.GroupJoined]() {}.getType
    val GroupLeft       = new TypeToken[Event.GroupLeft]() {}.getType
    val ChannelCreated  = new TypeToken[Event.ChannelCreated]() {}.getType
    val ChannelDeleted  = new TypeToken[Event.ChannelDeleted]() {}.getType

    val TeamJoined  = new TypeToken[Event.TeamJoined]() {}.getType
  }

  /**
   * Parses a single JSON object. For example, type "message" with subtype "bot_message" yields a
   * BotMessage. Type "message" with subtype "channel_join" yields None.
   */
  def apply(json: String): Option[Event] = {
    val gson = new Gson
    val data = gson.fromJson(json, classOf[JsonObject])

    def maybe(p: String) =
      // Only primitive values count. A missing key, a JSON null, an object or an array all give
      // None, so a numeric type would be read as its string form.
      if(data.has(p) && data.get(p).isJsonPrimitive) Some(data.get(p).getAsString)
      else None
    def get(t: Type) =
      // Deserializes the already parsed tree instead of the text. Gson failures throw here rather
      // than becoming None.
      Some(gson.fromJson[Event](data, t))

    val eventType = maybe("type")
    val subtype = maybe("subtype")

    (eventType, subtype) match {
      case (Some("hello"), _)                     => Some(Event.Hello)
      case (Some("channel_created"), _)           => get(Types.ChannelCreated)
      case (Some("channel_deleted"), _)           => get(Types.ChannelDeleted)
      case (Some("message"), None)                => get(Types.Message.Normal)
      case (Some("message"), Some("bot_message")) => get(Types.Message.BotMessage)
      case (Some("message"), Some("group_join"))  => get(Types.Message.GroupJoin)
      case (Some("message"), Some("group_leave")) => get(Types.Message.GroupLeave)
      case (Some("group_joined"), _)              => get(Types.GroupJoined)
      case (Some("group_left"), _)                => get(Types.GroupLeft)
      case (Some("team_join"), _)                 => get(Types.TeamJoined)
      case _                                      => None
    }
  }
}

sealed trait SlackMessage extends SlackEvent {
  def recipient: SlackRecipient // channel/group/user-(in-im)
  def text: String
  /**
   * Defaults to false, and no message class in this file overrides it.
   */
  def hidden: Boolean = false
}

sealed trait SlackEvent {}

object SlackMessage {
  case class BotMessage(recipient: SlackRecipient, user: String, text: String, username: Option[String]) extends SlackMessage
  case class Normal(recipient: SlackRecipient, user: Either[SlackUser, SlackSystemUser], text: String) extends SlackMessage
  case class GroupJoin(group: SlackGroup, user: Either[SlackUser, SlackSystemUser]) extends SlackMessage {
    /**
     * The user is interpolated through the Either's string form, so the text contains its
     * Left(...) or Right(...) wrapper.
     */
    override def text      = s"$user joined ${group.name}"
    override def recipient = group
  }
  case class GroupLeave(group: SlackGroup, user: Either[SlackUser, SlackSystemUser]) extends SlackMessage {
    override def text      = s"$user left ${group.name}"
    override def recipient = group
  }
}

object SlackEvent {
  case class ChannelCreate(channel: SlackChannel) extends SlackEvent
  case object Hello extends SlackEvent
  case class GroupJoined(group: SlackGroup) extends SlackEvent
  case class GroupLeft(group: SlackGroup) extends SlackEvent
  case class ChannelJoined(channel: SlackChannel) extends SlackEvent
  case class ChannelLeft(channel: SlackChannel) extends SlackEvent
  case class NewUser(user: SlackUser) extends SlackEvent
  case class ChannelDeleted(channel: SlackChannel) extends SlackEvent
}
