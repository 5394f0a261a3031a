package com.alnobex.models

/**
 * Held by UserModel; it carries no fields of its own.
 */
class MessageModel
