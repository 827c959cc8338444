/*
 * Runs a chat command whose first argument picks a subcommand (new, enable, disable, list or
 * mirror) for managing named Slack configurations in SlackBridge.config and inspecting the bots
 * that SlackBridge.bot returns for them. func_71515_b checks the argument count first, then the
 * state of the named configuration or bot, and throws WrongUsageException with a usage string from
 * getCommandUsage or CommandException with a message when a check fails. Only after every check
 * passes does it change config through addConfiguration, connect or swapMirror, or pass
 * ChatComponentText lines to sender.func_145747_a. Channel and group lookups go through the bot,
 * not the stored config.
 */
package me.dalbenor.mods.slackbridge

import net.minecraft.command.CommandBase
import net.minecraft.command.{ICommandSender, WrongUsageException, CommandException}
import net.minecraft.util.ChatComponentText

/**
 * Declared as an object, so one instance serves every sender and holds no per-call state.
 */
object CommandSlackBridge extends CommandBase {
    override def func_71517_b() = "slack"
    override def func_71518_a(sender: ICommandSender) = "/slack (new|enable|disable|list|mirror)"
    /**
     * The keys "list:channels" and "list:groups" are built inside func_71515_b and never come from
     * the player. Any key not listed falls back to the top-level usage, so getCommandUsage(sender,
     * "list:groups") gives "/slack list groups <config_name>" while "foo" gives "/slack
     * (new|enable|disable|list|mirror)".
     */
    def getCommandUsage(sender: ICommandSender, sub: String) = sub match {
        case "new"           => "/slack new <config_name> <api_key>"
        case "enable"        => "/slack enable <config_name>"
        case "disable"       => "/slack disable <config_name>"
        case "list"          => "/slack list [channels|groups]"
        case "list:channels" => "/slack list channels <config_name>"
        case "list:groups"   => "/slack list groups <config_name>"
        case "mirror"        => "/slack mirror (group|channel) <name> <config_name>"
        case _               => func_71518_a(sender)
    }
    override def func_71515_b(sender: ICommandSender, args: Array[String]) {
        // With no arguments at all there is no subcommand to dispatch on, so the top-level usage
        // is thrown.
        if (args.length < 1) throw new WrongUsageException(func_71518_a(sender))
        val cmd = args(0)

        cmd match {
            case "new"  => {
                // For example "/slack new foo" leaves args of length 2 and throws the new usage;
                // arguments past the third are ignored.
                if (args.length < 3) throw new WrongUsageException(getCommandUsage(sender, cmd))
                val name = args(1)
                val key = args(2)

                // Both the name and the key must be unused. Because the name is tested first,
                // input clashing on both reports only the name.
                val nameInUse = SlackBridge.config.configurations.exists(_ == name)
                val keyInUse = SlackBridge.config.apiKeyInUse(key)
                if (nameInUse) throw new CommandException(s"A configuration with the name $name already exists.")
                else if (keyInUse) throw new CommandException(s"A configuration with the key $key already exists.")

                SlackBridge.config.addConfiguration(name, key)
                sender.func_145747_a(new ChatComponentText("Configuration added"))
            }
            case "enable" => {
                if (args.length < 2) throw new WrongUsageException(getCommandUsage(sender, cmd))
                val name = args(1)

                val nameInUse = SlackBridge.config.configurations.exists(_ == name)
                val haskey = SlackBridge.config.apiKey(name).isDefined
                // connect gives an Option here, and a missing value is treated as disabled.
                val connect = SlackBridge.config.connect(name).getOrElse(false);

                // The order is existence, then API key, then current state, so asking to enable an
                // already-enabled configuration fails instead of doing nothing.
                if (!nameInUse) throw new CommandException(s"A configuration with the name $name was not found.")
                else if (!haskey) throw new CommandException(s"A api key is not set for configuration $name.")
                else if (connect) throw new CommandException(s"Configuration $name is already enabled.")

                SlackBridge.config.connect(name, true);
            }
            case "disable" => {
                if (args.length < 2) throw new WrongUsageException(getCommandUsage(sender, cmd))
                val name = args(1)

                val nameInUse = SlackBridge.config.configurations.exists(_ == name)
                val haskey = SlackBridge.config.apiKey(name).isDefined
                // As with enable, a missing connect value counts as disabled, so disabling such a
                // configuration fails with "already disabled".
                val connect = SlackBridge.config.connect(name).getOrElse(false);

                if (!nameInUse) throw new CommandException(s"A configuration with the name $name was not found.")
                else if (!haskey) throw new CommandException(s"A api key is not set for configuration $name.")
                else if (!connect) throw new CommandException(s"Configuration $name is already disabled.")

                SlackBridge.config.connect(name, false);
            }
            case "list" => {
                // A bare "list" prints each stored configuration. Only Some(true) shows
                // "(enabled)"; None and Some(false) both show "(disabled)".
                if(args.length == 1) {
                    sender.func_145747_a(new ChatComponentText("Slack configurations:"))
                    for(conf <- SlackBridge.config.configurations) {
                        val connectedText = SlackBridge.config.connect(conf) match {
                            case Some(true) => "(enabled)"
                            case _ => "(disabled)"
                        }
                        sender.func_145747_a(new ChatComponentText(s"* $conf $connectedText"))
                    }
                } else (args(1) match {
                    case "channels" => {
                        if(args.length < 3) throw new WrongUsageException(getCommandUsage(sender, "list:channels"))
                        // The bot is looked up by configuration name; None means no bot is
                        // available for it and raises an error.
                        SlackBridge.bot(args(2)) match {
                            case None => throw new CommandException(s"No bot found for configuration name ${args(2)}.")
                            case Some(bot) => {
                                sender.func_145747_a(new ChatComponentText(s"${args(2)} channels:"))
                                for(ch <- bot.channels) {
                                    // Channels the bot has joined get " (member)" appended, so
                                    // "general" may show as "* general (member)".
                                    val memberText = ch.member match {
                                        case true => " (member)"
                                        case false => ""
                                    }
                                    sender.func_145747_a(new ChatComponentText(s"* ${ch.name}$memberText"))
                                }
                            }
                        }
                    }
                    case "groups" => {
                        if(args.length < 3) throw new WrongUsageException(getCommandUsage(sender, "list:groups"))
                        SlackBridge.bot(args(2)) match {
                            case None => throw new CommandException(s"No bot found for configuration name ${args(2)}.")
                            case Some(bot) => {
                                sender.func_145747_a(new ChatComponentText(s"${args(2)} groups:"))
                                for(g <- bot.groups) {
                                    sender.func_145747_a(new ChatComponentText(s"* ${g.name}"))
                                }
                            }
                        }
                    }
                    // Any second word other than channels or groups gets the general list usage.
                    case _ => throw new WrongUsageException(getCommandUsage(sender, "list"))
                })
            }
            case "mirror" => {
                // Four arguments are required before the kind is read, so "/slack mirror bogus"
                // fails on count with the mirror usage.
                if (args.length < 4) throw new WrongUsageException(getCommandUsage(sender, "mirror"))
                args(1) match {
                    case "group" => {
                        val name = args(2)
                        val conf = args(3)

                        SlackBridge.bot(conf) match {
                            case None => throw new CommandException(s"No bot found for configuration name $conf.")
                            // find returns the first group whose name equals the argument exactly.
                            // The mirror is then keyed by that group's id, not its name.
                            case Some(bot) => bot.groups.find(_.name == name) match {
                                case None => throw new CommandException(s"No group found by the name of $name at $conf.")
                                case Some(g) => {
                                    // swapMirror returns a Boolean used as the new state: true is
                                    // reported as turned on, false as turned off, so repeating the
                                    // command alternates.
                                    SlackBridge.config.swapMirror(conf, g.id) match {
                                        case true =>
                                            sender.func_145747_a(new ChatComponentText(s"Mirroring turned on for group $name at $conf."))
                                        case false =>
                                            sender.func_145747_a(new ChatComponentText(s"Mirroring turned off for group $name at $conf."))
                                    }
                                }
                            }
                        }
                    }
                    case "channel" => {
                        val name = args(2)
                        val conf = args(3)

                        SlackBridge.bot(conf) match {
                            case None => throw new CommandException(s"No bot found for configuration name $conf.")
                            // Works like the group case, searching the bot's channels by exact
                            // name and toggling by channel id.
                            case Some(bot) => bot.channels.find(_.name == name) match {
                                case None => throw new CommandException(s"No channel found by the name of $name at $conf.")
                                case Some(ch) => {
                                    SlackBridge.config.swapMirror(conf, ch.id) match {
                                        case true =>
                                            sender.func_145747_a(new ChatComponentText(s"Mirroring turned on for channel $name at $conf."))
                                        case false =>
                                            sender.func_145747_a(new ChatComponentText(s"Mirroring turned off for channel $name at $conf."))
                                    }
                                }
                            }
                        }
                    }
                    // An unknown kind such as "user" gets the mirror usage, since cmd is "mirror"
                    // here.
                    case _ => throw new WrongUsageException(getCommandUsage(sender, cmd))
                }
            }
            // Unknown subcommands fall back to the top-level usage string.
            case _ => throw new WrongUsageException(func_71518_a(sender))
        }
    }
}
