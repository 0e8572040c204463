/*
 * Turns one XML command message into a typed user message by walking pull-parser events. A Command
 * start tag, read together with its text, picks the message type (login, logout, badge, verify,
 * forced logout, edit, deletion or assignment responses) and stamps its name, source and
 * destination. Later start tags are first offered to the message's own parseElement and, when it
 * declines, matched here to fill its fields. Permission names and assignment items are collected
 * along the way and attached at their closing tags. The Body end tag returns the message, while
 * reaching document end or an XML or IO error returns null.
 */
package com.dorsaza.app.digistatmobile.modules.user

import xml.ParsedMessage

import Y3.LabelledItem

import app.modules2.DataModule
import app.user.CodeSetHolder
import app.user.LoginCredentials
import app.user.RoleSet
import app.user.UserBase
import app.user.UserHolder
import app.user.UserList
import app.user.UserProfile
import app.user.UserRef
import app.user.UserRequest
import app.user.UserSummary

import utils.ToastUtils

import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashSet

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class UserParser : DataModule() {
    override fun parseCommand(from: String, to: String, parser: XmlPullParser): ParsedMessage? {
        // One list gathers every PermissionName text in the document; it is attached at the
        // UserPermissions end tag to whichever message type holds permissions.
        var values: ArrayList<String> = ArrayList<String>()
        try {
            var ev: Int = parser.getEventType()

            var response: ParsedMessage? = null
            // The assignment item currently being filled; each Assignments start tag replaces it
            // with a fresh one.
            var assignment: LabelledItem? = null

            while (ev != XmlPullParser.END_DOCUMENT) {
                val tag = parser.getName()

                when (ev) {
                    // Once a message exists, its parseElement gets the first chance at each start
                    // tag; the matching below runs only when it returns false or when no message
                    // has been chosen yet.
                    XmlPullParser.START_TAG -> if (response==null || !response.parseElement(
                            parser,
                            tag
                        )
                    ) {
                        if (tag.equals("Command", ignoreCase = true)) {
                            // Each field read advances to the next event and takes its text; ev is
                            // updated, so the loop's own next() at the bottom then moves past it.
                            ev = parser.next()
                            val cmd = parser.getText()

                            // Command names match case-insensitively. An unknown name leaves
                            // response null, so later tags other than another Command are ignored
                            // and parsing ends with null.
                            if (cmd.equals("Login_RS", ignoreCase = true)) {
                                response = UserProfile()
                            } else if (cmd.equals("Logout_RS", ignoreCase = true)) {
                                response = UserHolder()
                            } else if (cmd.equals("RemoveUserBadge_RS", ignoreCase = true)) {
                                response = UserRequest()
                            } else if (cmd.equals("SetUserBadge_RS", ignoreCase = true)) {
                                response = UserRef()
                            } else if (cmd.equals("VerifyUser_RS", ignoreCase = true)) {
                                response = UserList()
                            } else if (cmd.equals("ForceLogout_RQ", ignoreCase = true)) {
                                response = UserBase()
                            } else if (cmd.equals("UserEdited_RQ", ignoreCase = true)) {
                                // Edits start with HasPIN false and an empty permission list, so
                                // tags missing from the edit give those values in UserModule.
                                val rs = LoginCredentials()
                                rs.enabled = false
                                rs.items = ArrayList<String>()
                                response = rs
                            } else if (cmd.equals("UserDeleted_RQ", ignoreCase = true)) {
                                response = UserSummary()
                            } else if (cmd.equals(
                                    "GetUserAssignmentsFromUnite_RS",
                                    ignoreCase = true
                                )
                            ) {
                                val rs = CodeSetHolder()
                                // Insertion-ordered sets hold the assignment items; UserModule
                                // sorts them afterwards.
                                rs.codes = LinkedHashSet<Any?>()
                                response = rs
                            } else if (cmd.equals(
                                    "UpdateUserAssignmentsFromUnite_RS",
                                    ignoreCase = true
                                )
                            ) {
                                val rs = RoleSet()
                                rs.values = LinkedHashSet<Any?>()
                                response = rs
                            }

                            if (response != null) {
                                // Name, source and destination are set only when the command name
                                // matched a known type.
                                response.name = cmd
                                response.source = from
                                response.destination = to
                            }
                        }

                        // Login responses read user id, name, badge, PIN flag, abbreviation,
                        // language, permission names and last login date; UserVersion is read and
                        // ignored.
                        if (response is UserProfile) {
                            if (tag.equals("UserID", ignoreCase = true)) {
                                ev = parser.next()
                                response.firstName = parser.getText()
                            }
                            // Username feeds middleName, which UserModule uses as the display
                            // name; the LastLoginDate text goes to comment and is parsed as a date
                            // later.
                            if (tag.equals("Username", ignoreCase = true)) {
                                ev = parser.next()
                                response.middleName = parser.getText()
                            }
                            if (tag.equals("BadgeID", ignoreCase = true)) {
                                ev = parser.next()
                                response.department = parser.getText()
                            } else if (tag.equals("HasPIN", ignoreCase = true)) {
                                ev = parser.next()
                                response.active = ToastUtils.parseBoolean(parser.getText())
                            } else if (tag.equals("UserAbbrev", ignoreCase = true)) {
                                ev = parser.next()
                                response.lastName = parser.getText()
                            } else if (tag.equals("UserVersion", ignoreCase = true)) {
                                ev = parser.next()
                                parser.getText()
                            } else if (tag.equals("Language", ignoreCase = true)) {
                                ev = parser.next()
                                response.title = parser.getText()
                            } else if (tag.equals("PermissionName", ignoreCase = true)) {
                                ev = parser.next()
                                values.add(parser.getText())
                            } else if (tag.equals("LastLoginDate", ignoreCase = true)) {
                                ev = parser.next()
                                response.comment = parser.getText()
                            }
                        }

                        // Verification fills the nested collector object rather than the message
                        // itself; BadgeID and HasPIN are not read for it.
                        if (response is UserList) {
                            if (tag.equals("UserID", ignoreCase = true)) {
                                ev = parser.next()
                                response.collector.userId = parser.getText()
                            } else if (tag.equals("Username", ignoreCase = true)) {
                                ev = parser.next()
                                response.collector.displayName = parser.getText()
                            } else if (tag.equals("UserAbbrev", ignoreCase = true)) {
                                ev = parser.next()
                                response.collector.abbrev = parser.getText()
                            } else if (tag.equals("UserVersion", ignoreCase = true)) {
                                ev = parser.next()
                                parser.getText()
                            } else if (tag.equals("Language", ignoreCase = true)) {
                                ev = parser.next()
                                response.collector.language = parser.getText()
                            } else if (tag.equals("PermissionName", ignoreCase = true)) {
                                ev = parser.next()
                                values.add(parser.getText())
                            }
                        } else if (response is UserSummary) {
                            // A deletion carries only the id of the deleted user, which UserModule
                            // compares with the session user.
                            if (tag.equals("UserID", ignoreCase = true)) {
                                ev = parser.next()
                                response.value = parser.getText()
                            }
                        } else if (response is LoginCredentials) {
                            if (tag.equals("UserID", ignoreCase = true)) {
                                ev = parser.next()
                                response.username = parser.getText()
                            } else if (tag.equals("BadgeID", ignoreCase = true)) {
                                // BadgeID and UserAbbrev are read into password and token, which
                                // UserModule applies as the badge id and the abbreviation.
                                ev = parser.next()
                                response.password = parser.getText()
                            } else if (tag.equals("HasPIN", ignoreCase = true)) {
                                ev = parser.next()
                                response.enabled = ToastUtils.parseBoolean(parser.getText())
                            } else if (tag.equals("UserAbbrev", ignoreCase = true)) {
                                ev = parser.next()
                                response.token = parser.getText()
                            } else if (tag.equals("UserVersion", ignoreCase = true)) {
                                // Version and language texts are consumed but not stored for
                                // edits.
                                ev = parser.next()
                                parser.getText()
                            } else if (tag.equals("Language", ignoreCase = true)) {
                                ev = parser.next()
                                parser.getText()
                            } else if (tag.equals("PermissionName", ignoreCase = true)) {
                                ev = parser.next()
                                values.add(parser.getText())
                            }
                        } else if (response is UserRef) {
                            // Badge assignment reads the tag named ID, which UserModule stores as
                            // the new badge id.
                            if (tag.equals("ID", ignoreCase = true)) {
                                ev = parser.next()
                                response.userId = parser.getText()
                            }
                        } else if (response is CodeSetHolder) {
                            // Assignment responses for the get and update commands are parsed the
                            // same way, into codes or values respectively.
                            if (tag.equals("Assignments", ignoreCase = true)) {
                                assignment = LabelledItem()
                            }

                            // Index and LocationId are taken only inside an Assignments element;
                            // the index text is converted with toInt, which throws on non-numeric
                            // text.
                            if (tag.equals("Index", ignoreCase = true) && assignment != null) {
                                ev = parser.next()
                                assignment.index = parser.getText().toInt()
                            }

                            if (tag.equals("LocationId", ignoreCase = true) && assignment != null) {
                                ev = parser.next()
                                assignment.locationId = parser.getText()
                            }
                        } else if (response is RoleSet) {
                            if (tag.equals("Assignments", ignoreCase = true)) {
                                assignment = LabelledItem()
                            }

                            if (tag.equals("Index", ignoreCase = true) && assignment != null) {
                                ev = parser.next()
                                assignment.index = parser.getText().toInt()
                            }

                            if (tag.equals("LocationId", ignoreCase = true) && assignment != null) {
                                ev = parser.next()
                                assignment.locationId = parser.getText()
                            }
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        if (response is LoginCredentials) {
                            if (tag.equals("UserPermissions", ignoreCase = true)) {
                                // Permissions are attached only here, so a message without a
                                // UserPermissions element keeps whatever permission value it was
                                // created with.
                                response.items = values
                            }
                        } else if (response is UserProfile) {
                            if (tag.equals("UserPermissions", ignoreCase = true)) {
                                response.roles = values
                            }
                        } else if (response is UserList) {
                            if (tag.equals("UserPermissions", ignoreCase = true)) {
                                response.entries = values
                            }
                        } else if (response is CodeSetHolder) {
                            if (tag.equals("Assignments", ignoreCase = true) && assignment != null) {
                                // An item is added only when both LocationId and Index were set;
                                // an Assignments element missing either is dropped.
                                val valid = assignment.locationId != null && assignment.index != null

                                if (valid) {
                                    response.codes.add(assignment)
                                }
                            }
                        } else if (response is RoleSet) {
                            // The same rule applies to the update response's values set.
                            if (tag.equals("Assignments", ignoreCase = true) && assignment != null) {
                                val valid = assignment.locationId != null && assignment.index != null

                                if (valid) {
                                    response.values.add(assignment)
                                }
                            }
                        }

                        // The Body end tag ends parsing and returns the message, which is null if
                        // no known command was seen.
                        if (tag.equals("Body", ignoreCase = true)) {
                            return response
                        }
                    }
                }

                // Advances after every event, including after a field read that has already moved
                // onto the text event.
                ev = parser.next()
            }
        } catch (ex: XmlPullParserException) {
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        // Reached when the document ends without a Body end tag, or after an XML or IO error has
        // been printed.
        return null
    }
}
