/*
 * Loads, repairs and saves a JSON settings file listing bots, each with an API key, a connect flag
 * and per-channel mirror flags, and serves it through a trait built by create. create reads
 * config.json from the given directory, or writes a default one, and keeps the whole settings tree
 * in one mutable variable captured by the returned instance. Lookups resolve a bot by name and
 * return None for unknown names. Each change swaps in an updated copy of the tree and rewrites the
 * file; adding a bot and changing its connect flag also notify the supplied handler.
 */
package me.dalbenor.mods.slackbridge.config

import java.io.File
import java.nio.file.Files

import com.google.gson.GsonBuilder
import io.netty.buffer.Unpooled
import io.netty.util.CharsetUtil

/**
 * Gson can leave array fields null when the JSON omits them, which fix repairs after loading.
 */
private case class Config(enabled: Boolean, configurations: Array[BotConfig])
private case class BotConfig(name: String, apiKey: String, connect: Boolean, channels: Array[ChannelConfig])
private case class ChannelConfig(id: String, mirrorChat: Boolean)

sealed trait SlackConfigCommand
case class NewBot(name: String) extends SlackConfigCommand
case class Connect(name: String) extends SlackConfigCommand
case class Disconnect(name: String) extends SlackConfigCommand

sealed trait SlackBridgeConfig {
  def configurations: Iterable[String]
  def apiKey(conf: String): Option[String]
  def connect(conf: String): Option[Boolean]
  def channels(conf: String): Option[Iterable[String]]
  def mirror(conf: String, channelId: String): Option[Boolean]

  def apiKeyInUse(key: String): Boolean
  def addConfiguration(name: String, key: String): Unit
  def connect(conf: String, value: Boolean): Unit
  def swapMirror(conf: String, id: String): Boolean
}

object SlackBridgeConfig {
  /**
   * Handler is applied directly, so a command outside its domain raises a MatchError.
   */
  type Handler = PartialFunction[SlackConfigCommand, Unit]

  private def default: Config = Config(enabled = true, Array.empty)

  private def defaultChannel(id: String): ChannelConfig = ChannelConfig(id, mirrorChat = false)

  /**
   * A null bot list becomes empty, and the recursive call then repairs each bot; the recursion
   * stops after one step because the replacement is non-null.
   */
  private def fix(conf: Config): Config = {
    if (conf.configurations == null) fix(conf.copy(configurations = Array.empty))
    else conf.copy(configurations = conf.configurations map fixBotConf)
  }

  /**
   * Same repair one level down: null channel lists become empty before each channel is visited.
   */
  private def fixBotConf(conf: BotConfig): BotConfig = {
    if (conf.channels == null) fixBotConf(conf.copy(channels = Array.empty))
    else conf.copy(channels = conf.channels map fixChannelConf)
  }

  private def fixChannelConf(conf: ChannelConfig): ChannelConfig = {
    conf
  }

  /**
   * An existing file is repaired and written back at once, so it is saved in pretty-printed,
   * normalised form on every startup.
   */
  def create(dir: File, handler: Handler): SlackBridgeConfig = {
    val gson = new GsonBuilder().setPrettyPrinting().create()
    var conf: Config = default

    if (!dir.exists()) {
      dir.mkdirs()
    }

    val file = new File(dir, "config.json")

    // Encodes the JSON as UTF-8 into a buffer and copies exactly its readable bytes into an array;
    // Files.write then replaces the file's contents.
    def write(conf: Config): Unit = {
      val json = gson.toJson(conf)
      val buf = Unpooled.copiedBuffer(json, CharsetUtil.UTF_8)
      buf.resetReaderIndex()
      val count = buf.readableBytes()
      val bytes = new Array[Byte](count)
      buf.readBytes(bytes, 0, count)
      Files.write(file.toPath, bytes)
    }

    if (file.exists()) {
      val bytes = Files.readAllBytes(file.toPath)
      val json = Unpooled.copiedBuffer(bytes).toString(CharsetUtil.UTF_8)
      conf = gson.fromJson(json, classOf[Config])
      conf = fix(conf)
      write(conf)
    } else {
      write(conf)
    }

    // Returns the first bot whose name matches.
    def maybeConfig(name: String): Option[BotConfig] = conf.configurations.find(_.name == name)
    def maybeChannel(name: String, channelId: String): Option[ChannelConfig] = {
      maybeConfig(name) flatMap (_.channels.find(_.id == channelId))
    }

    new SlackBridgeConfig {
      override def configurations: Iterable[String] = conf.configurations.map(_.name)

      override def apiKey(name: String): Option[String] = for (c <- maybeConfig(name)) yield c.apiKey
      override def connect(name: String): Option[Boolean] = for (c <- maybeConfig(name)) yield c.connect
      override def channels(name: String): Option[Iterable[String]] = {
        for (c <- maybeConfig(name)) yield c.channels.map(_.id)
      }

      override def mirror(name: String, channelId: String): Option[Boolean] = {
        for (c <- maybeChannel(name, channelId)) yield c.mirrorChat
      }

      override def apiKeyInUse(key: String): Boolean = {
        conf.configurations.exists(_.apiKey == key)
      }

      // Both checks run before either throw, so a clash on name and key reports the name. The new
      // bot is prepended, disconnected and without channels, and the handler runs before the file
      // is written.
      override def addConfiguration(name: String, key: String): Unit = {
        // check if name is used
        val nameInUse = maybeConfig(name).isDefined
        // check if apikey is used
        val keyInUse = apiKeyInUse(key)

        if (nameInUse) throw new Exception("Name already in use")
        if (keyInUse) throw new Exception("Key already in use")

        // add conf
        val newConfigurations = BotConfig(name, key, connect = false, Array.empty) +: conf.configurations.toList
        conf = conf.copy(configurations = newConfigurations.toArray)
        handler(NewBot(name))
        write(conf)
      }

      override def connect(name: String, value: Boolean): Unit = {
        maybeConfig(name) match {
          case None => throw new Exception("No configurations found with that name")
          case Some(c) =>
            // Setting the flag to its current value changes nothing: no handler call and no write.
            if (c.connect != value) {
              // Case-class equality compares the Array fields by reference, so this matches the
              // instance found above.
              val configurations = conf.configurations.map {
                // if current conf is the conf, alter it
                case cnf if cnf == c => c.copy(connect = value)
                // otherwise just return the current conf
                case cnf => cnf
              }
              conf = conf.copy(configurations = configurations)
              if (value)
                handler(Connect(name))
              else
                handler(Disconnect(name))
              write(conf)
            }
        }
      }

      // An unknown channel starts from the default flag false, so its first toggle returns true
      // and prepends it; a known one is flipped in place. No handler is called, and the new flag
      // is returned.
      override def swapMirror(name: String, id: String): Boolean = {
        maybeConfig(name) match {
          case None => throw new Exception("No configurations found with that name")
          case Some(c) =>
            val existing = c.channels.find(_.id == id)
            val oldValue = existing.getOrElse(defaultChannel(id))

            val newValue = oldValue.copy(mirrorChat = !oldValue.mirrorChat)
            val newChannels =
              if (existing.isDefined)
              // replace old value with new
                c.channels.map {
                  case cnf if cnf == oldValue => newValue
                  case cnf => cnf
                }
              else
              // prepend new value
                newValue +: c.channels

            val newBotConf =
              c.copy(channels = newChannels)

            val configs =
              conf.configurations.map {
                case cnf if cnf == c => newBotConf
                case cnf => cnf
              }

            conf = conf.copy(configurations = configs)

            write(conf)
            newValue.mirrorChat
        }
      }
    }
  }
}
