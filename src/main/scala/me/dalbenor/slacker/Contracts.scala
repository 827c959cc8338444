/*
 * Immutable records with no behaviour: RtmStartReply nests the session's SelfInfo and Team plus
 * arrays of users, channels, groups, multi-person and direct conversations, each built from the
 * smaller case classes below.
 */
package me.dalbenor.slacker

object Contracts {
	/**
	 * Because members is an Array, the generated equals compares it by reference, so two Channels
	 * with identical member lists still differ.
	 */
	case class Channel(id: String, name: String, is_archived: Boolean, is_general: Boolean, members: Array[String], topic: Topic, purpose: Topic, is_member: Boolean)
	case class Group(id: String, name: String, is_archived: Boolean, members: Array[String], topic: Topic, purpose: Topic)
	case class Im(id: String, user: String, is_user_deleted: Boolean)
	case class Mpim(id: String, name: String, members: Array[String])
	case class User(id: String, name: String, deleted: Boolean, color: String, profile: Profile, is_admin: Boolean, is_owner: Boolean, is_primary_owner: Boolean, is_restricted: Boolean, is_ultra_restricted: Boolean)
	case class Profile(first_name: String, last_name: String, real_name: String, email: String, skype: String, phone: String, image_24: String, image_32: String, image_48: String, image_72: String, image_192: String)
	/**
	 * Shared by Channel and Group for both topic and purpose.
	 */
	case class Topic(value: String)

	/**
	 * Group, Mpim and Im list members only as id strings, so resolving names means matching
	 * against users by id.
	 */
	case class RtmStartReply(url: String, self: SelfInfo, team: Team, users: Array[User], channels: Array[Channel], groups: Array[Group], mpims: Array[Mpim], ims: Array[Im])
	case class SelfInfo(id: String, name: String)
	case class Team(id: String, name: String, domain: String)
}
