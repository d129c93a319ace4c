package fr.quavorix.kidsguard

import android.service.notification.NotificationListenerService

/** Le service qui écoute, puisqu'il faut bien un support. Vide : c'est lui qui porte le droit. */
class CastEcoute : NotificationListenerService()
