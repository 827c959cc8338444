/*
 * Runs a Slack real-time bot. SlackBot.create wires an HTTP client and a websocket client around
 * shared, id-keyed maps of users, channels, groups, ims and mpims. connect stores the token and
 * calls reconnect, which fetches rtm.start, refills the maps under one lock and opens the
 * websocket at the url in the reply. Socket text goes through _sockHandler, which parses it into
 * an event, updates the maps, turns it into a SlackEvent through _botState and passes it to the
 * handler given to setHandler. Outgoing text goes through send, which posts to chat.postMessage
 * only while the bot is live.
 */
package me.dalbenor.slacker

import me.dalbenor.sokky._
import me.dalbenor.slacker.Impl._
import me.dalbenor.slacker.Contracts._

import scala.collection.mutable
import com.google.gson.reflect.TypeToken

import scala.concurrent.{ExecutionContext, Future}

/**
 * _botState.user returns this value, not a SlackUser, for the id "USLACKBOT". The object is both
 * the trait and its only instance.
 */
sealed trait SlackSystemUser
object SlackSystemUser extends SlackSystemUser

trait SlackBot extends AutoCloseable {
  def recipient(id: String): Option[SlackRecipient]

  def user   (id: String): Option[SlackUser]
  def channel(id: String): Option[SlackChannel]
  def group  (id: String): Option[SlackGroup]
  def im     (id: String): Option[SlackDirectChannel]
  def mpim   (id: String): Option[SlackMultiDirectChannel]

  def users   : Iterable[SlackUser]
  def channels: Iterable[SlackChannel]
  def groups  : Iterable[SlackGroup]
  def ims     : Iterable[SlackDirectChannel]
  def mpims   : Iterable[SlackMultiDirectChannel]

  /**
   * The four public overloads below each build a SlackBotSender and call this method, so this is
   * the one place that shapes the request.
   */
  private[slacker] def send(message: String, recipient: SlackRecipient, from: SlackBotSender)(implicit context: ExecutionContext): Future[Unit]

  def connect   (botKey: String)(implicit context: ExecutionContext): Future[Unit]
  def disconnect()              (implicit context: ExecutionContext): Future[Unit]
  def shutdown  ()              (implicit context: ExecutionContext): Future[Unit]

  /**
   * A new handler replaces the earlier one. Events that are parsed before any handler is set are
   * dropped, not queued.
   */
  def setHandler(handler: PartialFunction[SlackEvent, Unit])(implicit context: ExecutionContext): Unit

  def send  (message: String, recipient: SlackRecipient)                               (implicit context: ExecutionContext): Future[Unit] = send(message, recipient, SlackBotSender.Self)
  def send  (message: String, recipient: SlackRecipient, as: SlackUser)                (implicit context: ExecutionContext): Future[Unit] = send(message, recipient, SlackBotSender.User(as))
  def send  (message: String, recipient: SlackRecipient, as: String)                   (implicit context: ExecutionContext): Future[Unit] = send(message, recipient, SlackBotSender.Named(as, None))
  def send  (message: String, recipient: SlackRecipient, as: String, image: String)    (implicit context: ExecutionContext): Future[Unit] = send(message, recipient, SlackBotSender.Named(as, Some(image)))
}
object SlackBot {
  /**
   * Each call builds its own maps, clients and flags. The context given here runs the futures
   * chained inside reconnect, including the ones started by rerun after a drop.
   */
  def create()(implicit context: ExecutionContext): SlackBot = {
      // These maps, keyed by id, hold the bot's whole view of the team; lookups and iterables read
      // them under _lock, as events and reconnects change them on other threads.
      val _users = mutable.Map.empty[String, SlackUserImpl]
      val _channels = mutable.Map.empty[String, SlackChannelImpl]
      val _groups = mutable.Map.empty[String, SlackGroupImpl]
      val _ims = mutable.Map.empty[String, SlackDirectChannelImpl]
      val _mpims = mutable.Map.empty[String, SlackMultiDirectChannelImpl]
      val _lock = new Object
      val _http = HttpClient.create()
      val _sock = WebSocketClient.create()
      // connect sets _live and disconnect clears it. _shutdown is set by shutdown or close and is
      // never cleared. rerun checks both flags.
      var _live = false
      var _shutdown = false
      var _botKey: String = null
      var _self: AnyRef = null
      // setHandler sets _handler and _context together. A handler is always run on the context
      // that was passed with it.
      var _handler: PartialFunction[SlackEvent, Unit] = null
      var _context: ExecutionContext = null

      // Event.slackEvent uses this object to turn ids into entities. It reads the maps without
      // taking _lock itself, because its only caller in the socket handler already holds the lock.
      val _botState = new BotState {
        def user(id: String): Either[SlackUser, SlackSystemUser] = id match {
          case "USLACKBOT" => Right(SlackSystemUser)
          case id          => Left(_users.get(id).get)
        }
        // The maps are searched in the order channels, groups, mpims, ims, and the first map that
        // holds the id wins. The public recipient method uses the same order.
        def recipient(id: String): SlackRecipient = _channels.get(id).map(c => c: SlackRecipient) orElse _groups.get(id) orElse _mpims.get(id) orElse _ims.get(id) get
        def group(id: String): SlackGroup = _groups.get(id).get
        def channel(id: String): SlackChannel = _channels.get(id).get
      }

      // & is replaced first so the & inside the new &lt; and &gt; is not escaped again. Example:
      // "a<b&c" becomes "a&lt;b&amp;c"; escaping & last would give "a&amp;lt;b&amp;c".
      def sanitize(str: String) = str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      // The slacker.api system property points the bot at another Slack API address.
      val _api = System.getProperty("slacker.api", "https://slack.com/api")
      // The token is read when the url is built, so each url carries the key from the latest
      // connect. Example: with the default address, "chat.postMessage" gives
      // ".../api/chat.postMessage?token=" followed by the key.
      def slackApi(name: String) = name match {
        case "rtm.start" => s"${_api}/rtm.start?simple_latest=true&no_unreads=true&token=" + _botKey
        case _           => s"${_api}/$name?token=" + _botKey
      }
      // The fields are copied into vals once, so the profile closes over those vals and not over
      // the parsed reply. Text fields are wrapped in Option, so a null becomes None. Image urls
      // are passed through unchanged.
      def mkProfile(profile: Profile) = {
        val _firstName = Option(profile.first_name)
        val _lastName = Option(profile.last_name)
        val _realName = Option(profile.real_name)
        val _email = Option(profile.email)
        val _skype = Option(profile.skype)
        val _phone = Option(profile.phone)
        val _image24 = profile.image_24
        val _image32 = profile.image_32
        val _image48 = profile.image_48
        val _image72 = profile.image_72
        val _image192 = profile.image_192

        new SlackProfileImpl {
          def firstName = _firstName
          def lastName = _lastName
          def realName = _realName
          def email = _email
          def skype = _skype
          def phone = _phone
          def image24 = _image24
          def image32 = _image32
          def image48 = _image48
          def image72 = _image72
          def image192 = _image192
        }
      }
      // The profile is built eagerly here, so later reads of the user never go back to the reply.
      def mkUser(user: User) = {
        val _id = user.id
        val _name = user.name
        val _deleted = user.deleted
        val _profile = mkProfile(user.profile)
        val _admin = user.is_admin
        val _owner = user.is_owner
        val _primaryOwner = user.is_primary_owner
        val _restricted = user.is_restricted
        val _ultraRestricted = user.is_ultra_restricted

        new SlackUserImpl {
          def id = _id
          def name = _name
          def deleted = _deleted
          def profile = _profile
          def admin = _admin
          def owner = _owner
          def primaryOwner = _primaryOwner
          def restricted = _restricted
          def ultraRestricted = _ultraRestricted
        }
      }
      def mkChannel(channel: Channel) = {
        val _id = channel.id
        val _name = channel.name
        val _archived = channel.is_archived
        val _general = channel.is_general
        val _member = channel.is_member

        new SlackChannelImpl {
          def id = _id
          def name = _name
          def archived = _archived
          def general = _general
          def member = _member
        }
      }
      def mkGroup(group: Group) = {
        val _id = group.id
        val _name = group.name
        val _archived = group.is_archived

        new SlackGroupImpl {
          def id = _id
          def name = _name
          def archived = _archived
        }
      }
      def mkMpim(mpim: Mpim) = {
        val _id = mpim.id
        val _name = mpim.name

        new SlackMultiDirectChannelImpl {
          def id = _id
          def name = _name
        }
      }
      // Unlike the other builders, this one keeps im, and name looks up the partner's user on
      // every call. A direct channel therefore shows a name that changes when that user is
      // replaced in _users.
      def mkIm(im: Im) = {
        val _id = im.id

        new SlackDirectChannelImpl {
          def id = _id
          // JVM monitors are re-entrant, so calling name while _lock is already held, as the
          // socket handler may, does not deadlock.
          def name = _lock.synchronized(_users.get(im.user).get.name)
        }
      }
      // Reloads the team state via rtm.start and opens the websocket it points to.
      def reconnect(): Future[Unit] = {
        // The anonymous TypeToken subclass gives Gson the generic reply type. flatMap makes the
        // returned future finish only when the socket connect finishes, and a failure in either
        // step fails it.
        _http.getJson(slackApi("rtm.start"), new TypeToken[RtmStartReply] {}).flatMap(info => {
          // All maps are emptied before refilling, so entities gone from the new rtm.start reply
          // do not survive a reconnect; the lock keeps readers from seeing them emptied.
          _lock.synchronized {
            _users.clear()
            _channels.clear()
            _groups.clear()
            _ims.clear()
            _mpims.clear()

            // A section that is missing from the reply leaves that map empty and does not stop the
            // other sections from loading.
            if (info.users != null) for (user <- info.users) _users.put(user.id, mkUser(user))
            if (info.channels != null) for (channel <- info.channels) _channels.put(channel.id, mkChannel(channel))
            if (info.groups != null) for (group <- info.groups) _groups.put(group.id, mkGroup(group))
            if (info.mpims != null) for (mpim <- info.mpims) _mpims.put(mpim.id, mkMpim(mpim))
            if (info.ims != null) for (im <- info.ims) _ims.put(im.id, mkIm(im))
          }

          _self = info.self

          // The future returned by the socket connect becomes the result of reconnect, and so of
          // connect.
          _sock.connect(info.url)
        })
      }
      // disconnect() clears _live and shutdown sets _shutdown before closing the socket, so an
      // intentional close, or a socket event after it, does not start a new session. A rerun that
      // fails is reported, as nothing else would tell of it.
      def rerun(): Unit = if (!_shutdown && _live) reconnect().failed.foreach(_.printStackTrace())
      // isDefinedAt accepts ten message kinds and returns false for any other kind.
      val _sockHandler = new PartialFunction[WebSocketClientMessage, Unit] {
        def isDefinedAt(obj: WebSocketClientMessage): Boolean = obj match {
          case WebSocketClientMessage.ConnectionFailed(_, _)  => true
          case WebSocketClientMessage.WriteFailed(_, _, _)    => true
          case WebSocketClientMessage.Connected(_)            => true
          case WebSocketClientMessage.Disconnected(_, _)      => true
          case WebSocketClientMessage.Connecting(_)           => true
          case WebSocketClientMessage.Disconnecting(_)        => true
          case WebSocketClientMessage.Error(_, _)             => true
          case WebSocketClientMessage.Ping(_, _)              => true
          case WebSocketClientMessage.PongFailed(_, _, _)     => true
          case WebSocketClientMessage.TextMessage(_, message) => true
          case _                                              => false
        }
        def apply(obj: WebSocketClientMessage): Unit = obj match {
          case WebSocketClientMessage.ConnectionFailed(client, _) =>
            // A failed connection reruns rtm.start, which returns a fresh websocket url.
            rerun()
          // Write failures, pong failures and the connecting, connected and disconnecting notices
          // are accepted but have no effect.
          case WebSocketClientMessage.WriteFailed(client, _, _) =>
          case WebSocketClientMessage.Connected(client) =>
          case WebSocketClientMessage.Disconnected(client, _) =>
            // A drop starts a new rtm.start session, unless disconnect or shutdown has already
            // cleared the flags that rerun checks.
            rerun()
          case WebSocketClientMessage.Connecting(client) =>
          case WebSocketClientMessage.Disconnecting(client) =>
          case WebSocketClientMessage.Error(client, th) =>
            th.printStackTrace()
            rerun()
          case WebSocketClientMessage.Ping(client, content) =>
            // Each ping is answered with the same content it carried.
            client.pong(content)
          case WebSocketClientMessage.PongFailed(client, _, _) =>
          case WebSocketClientMessage.TextMessage(client, message) =>
            // Event returns an Option, and text that it cannot parse is ignored.
            val evt = Event(message)
            if (evt.isDefined) {
              // The lock keeps readers and a reconnect out while the event changes the maps.
              val clientEvent = _lock.synchronized {
                evt.get match {
                  // Joins and creations are stored before slackEvent runs, so _botState can
                  // resolve the new id while the event is converted.
                  case Event.GroupJoined(channel)   => _groups.put(channel.id, mkGroup(channel))
                  case Event.ChannelCreated(channel) => _channels.put(channel.id, mkChannel(channel))
                  case Event.TeamJoined(user)       => _users.put(user.id, mkUser(user))
                  case _ =>
                }
                val clientEvent = evt.get.slackEvent(_botState)
                evt.get match {
                  // Leaves and deletions are removed only after the conversion, so the event can
                  // still resolve the id that is going away.
                  case Event.GroupLeft(channel)       => _groups.remove(channel)
                  case Event.ChannelDeleted(channel) => _channels.remove(channel)
                  case _ =>
                }
                clientEvent
              }

              if (clientEvent.isDefined && _handler != null)
                // The handler runs on _context, outside the lock, so a slow handler does not hold
                // up the socket thread or the lookups. isDefinedAt is checked first, so events the
                // handler does not cover are skipped quietly.
                _context.execute(new Runnable { def run(): Unit = if(_handler.isDefinedAt(clientEvent.get)) _handler(clientEvent.get) })
            }
        }
      }
      _sock.setHandler(_sockHandler)

      new SlackBot {
        // Same order as _botState.recipient. The cast on the channel makes the orElse chain typed
        // as SlackRecipient.
        def recipient(id: String): Option[SlackRecipient] = _lock.synchronized(_channels.get(id).map(c => c: SlackRecipient) orElse _groups.get(id) orElse _mpims.get(id) orElse _ims.get(id))

        def user   (id: String): Option[SlackUser]               = _lock.synchronized(_users.get(id))
        def channel(id: String): Option[SlackChannel]            = _lock.synchronized(_channels.get(id))
        def group  (id: String): Option[SlackGroup]              = _lock.synchronized(_groups.get(id))
        def im     (id: String): Option[SlackDirectChannel]      = _lock.synchronized(_ims.get(id))
        def mpim   (id: String): Option[SlackMultiDirectChannel] = _lock.synchronized(_mpims.get(id))

        // Copies taken under the lock, as the maps may change while a caller iterates.
        def users    = _lock.synchronized(_users.values.toList)
        def channels = _lock.synchronized(_channels.values.toList)
        def groups   = _lock.synchronized(_groups.values.toList)
        def ims      = _lock.synchronized(_ims.values.toList)
        def mpims    = _lock.synchronized(_mpims.values.toList)

        private[slacker] def send(message: String, recipient: SlackRecipient, from: SlackBotSender)(implicit context: ExecutionContext): Future[Unit] = {
          // This check is made before any request. When the bot is not live, the caller gets an
          // IllegalStateException thrown at once, not a failed Future.
          if(_live) {
            // Example: the text "a<b" sent to channel C1 as Named("x", None) gives channel=C1,
            // text=a&lt;b, username=x, and no icon_url.
            var data = mutable.HashMap[String, String](
              "channel" -> recipient.id,
              "text" -> sanitize(message))

            from match {
              // as_user sends the message as the bot itself. The other two modes set a display
              // name instead.
              case SlackBotSender.Self           => data.put("as_user", "true")
              case SlackBotSender.User(user)     => {
                data.put("username", user.name)
                data.put("icon_url", user.profile.image48)
              }
              case SlackBotSender.Named(name, image) => {
                data.put("username", name)
                if (image.isDefined) data.put("icon_url", image.get)
              }
            }

            // The caller's future is the one returned by the HTTP post.
            _http.postSlackIgnored(slackApi("chat.postMessage"), data)
          } else throw new IllegalStateException("Bot is not live")
        }

        def setHandler(handler: PartialFunction[SlackEvent, Unit])(implicit context: ExecutionContext): Unit = {
          _handler = handler
          _context = context
        }

        // _live is set before reconnect runs, so a drop during the first session already leads to
        // a rerun. If the first reconnect fails, _live stays true and a second connect throws, so
        // disconnect must be called first.
        def connect(botKey: String)(implicit context: ExecutionContext): Future[Unit] = {
          if(_live) throw new IllegalStateException("Bot is already live")
          if(_shutdown) throw new IllegalStateException("Bot is shutdown")

          _live = true
          _botKey = botKey
          reconnect()
        }

        // Calling this when the bot is not live throws. Calling it after shutdown while still live
        // also throws. The socket's Disconnected event later reaches rerun, which sees _live false
        // and stops there.
        def disconnect()(implicit context: ExecutionContext): Future[Unit] = {
          if(_live) {
            if(_shutdown) throw new IllegalStateException("Bot is shutdown")
            _live = false
            _sock.disconnect()
          } else throw new IllegalStateException("Bot is not live")
        }

        // The HTTP client is shut down before the socket, one after the other. The returned future
        // finishes with Unit once both are done, and _live is left as it was.
        def shutdown()(implicit context: ExecutionContext): Future[Unit] = {
          _shutdown = true
          (for {
            http <- _http.shutdown()
            ws <- _sock.shutdown()
          } yield (http, ws)) map {
            case (_, _) => ()
          }
        }

        // Synchronous counterpart of shutdown. Setting _shutdown first means socket events caused
        // by the close do not start a rerun.
        def close() = {
          _shutdown = true
          _http.close()
          _sock.close()
        }
      }
    }
}

/**
 * The three ways a message can name its sender. The public send overloads are the only places that
 * build them.
 */
sealed private[slacker] trait SlackBotSender

private[slacker] object SlackBotSender {
  case object Self                                           extends SlackBotSender
  case class User (user: SlackUser)                          extends SlackBotSender
  case class Named(name: String, image: Option[String])      extends SlackBotSender
}

/**
 * These traits are sealed, so only this file can make instances, and it does so through the mk
 * functions in create.
 */
private[slacker] object Impl {
  sealed trait SlackUserImpl extends SlackUser
  sealed trait SlackProfileImpl extends SlackProfile
  sealed trait SlackChannelImpl extends SlackChannel
  sealed trait SlackGroupImpl extends SlackGroup
  sealed trait SlackDirectChannelImpl extends SlackDirectChannel
  sealed trait SlackMultiDirectChannelImpl extends SlackMultiDirectChannel
}

/**
 * The lookups that Event conversion uses. Each one returns the entity directly, with no Option.
 */
sealed private[slacker] trait BotState {
  def user(id: String): Either[SlackUser, SlackSystemUser]
  def recipient(id: String): SlackRecipient
  def group(id: String): SlackGroup
  def channel(id: String): SlackChannel
}

/**
 * Every recipient kind exposes its id, and send puts that id into the channel field.
 */
sealed trait SlackRecipient {
  def id: String
  def name: String
}

sealed trait SlackChannelLike extends SlackRecipient {
  def archived: Boolean
}

sealed trait SlackChannel extends SlackChannelLike {
  def general: Boolean
  def member: Boolean
}

sealed trait SlackGroup extends SlackChannelLike

sealed trait SlackDirectChannel extends SlackRecipient

sealed trait SlackMultiDirectChannel extends SlackRecipient {
  def name: String
}

/**
 * The text fields are Option. The image urls are plain Strings copied as given, so they are null
 * whenever the reply held null.
 */
sealed trait SlackProfile {
  def firstName: Option[String]
  def lastName: Option[String]
  def realName: Option[String]
  def email: Option[String]
  def skype: Option[String]
  def phone: Option[String]
  def image24: String
  def image32: String
  def image48: String
  def image72: String
  def image192: String
}

/**
 * mkUser fills every flag straight from the rtm.start or team-join user data.
 */
sealed trait SlackUser {
  def id: String
  def name: String
  def deleted: Boolean
  def profile: SlackProfile
  def admin: Boolean
  def owner: Boolean
  def primaryOwner: Boolean
  def restricted: Boolean
  def ultraRestricted: Boolean
}
