package fr.quavorix.kidsguard

import java.time.Instant
import java.time.ZoneId

/**
 * Calcul local des quotas, des plages horaires et des fermetures d'apps
 * à partir du plan.
 */
object Decompte {

  // ---- Curfew ----

  fun minutes(hhmm: String): Int {
    // A missing or non-numeric part counts as 0: "07:30" gives 450 and "7" gives 420.
    val p = hhmm.split(':')
    return (p.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (p.getOrNull(1)?.toIntOrNull() ?: 0)
  }

  /** Jour local et minute du jour dans le fuseau [tz] (celui de l'appareil s'il est invalide). */
  fun jourEtMinute(epochMs: Long, tz: String): Pair<String, Int> {
    // Any failure to resolve the zone falls back to the device zone instead of throwing.
    val zid = try { ZoneId.of(tz) } catch (e: Throwable) { ZoneId.systemDefault() }
    val zdt = Instant.ofEpochMilli(epochMs).atZone(zid)
    // The ISO yyyy-MM-dd day string sorts by date, so the <= comparisons in evaluer order days
    // correctly.
    return zdt.toLocalDate().toString() to (zdt.hour * 60 + zdt.minute)
  }

  // ---- Décision locale ----

  /** Catégorie pertinente d'un paquet, ou null s'il est hors quota. */
  fun categorie(plan: Plan, p: String, locale: (String) -> String?): String? {
    // An explicit package mapping wins over the free list and the local classification.
    plan.pk[p]?.let { return it }
    if (p in plan.libres) return null
    val cat = locale(p) ?: return null
    return if (cat in plan.catInfo) cat else null
  }

  /** L'app est « libre » (non chronométrée) si le parent l'a réglée à -1. */
  fun libre(plan: Plan, jour: JourPlan, p: String): Boolean {
    val id = plan.ak[p] ?: return false
    return jour.apps[id] == -1
  }

  /**
   * Temps total consommé, hors applis libres.
   * 0 si le compteur manque ou si la pause est active.
   */
  fun utiliseTotal(plan: Plan, reste: Reste, u: Compteur.Jour?): Int {
    if (u == null || reste.pause) return 0
    // Free-app time is capped at actif, so the result never goes below zero: with actif 3600 and
    // 4000 of free time, the total is 0.
    return (u.actif - minOf(u.apps.filterKeys { it in plan.libres }.values.sum(), u.actif))
      .coerceAtLeast(0)
  }

  /** Somme de l'utilisé sur les entrées dont la clé matche [f]. */
  private fun utiliseSi(u: Compteur.Jour?, f: (String) -> Boolean): Int =
    u?.apps?.filterKeys(f)?.values?.sum() ?: 0

  fun evaluer(
    plan: Plan,
    reste: Reste,
    c: Compteur,
    jour: String,
    minute: Int,
    locale: (String) -> String? = { null },
  ): Decision {
    // With no plan for the day, the decision is stale and paused with no quota.
    val jp = plan.jours.find { it.d == jour } ?: return Decision(
      perime = true, verrou = true, motif = "",
      restant = 0, quota = 0,
      plafonds = emptyList(), devoirsJusqua = null,
    )
    val u = c.jours[jour]
    val resteDuJour = jour == reste.day
    // The remaining time from reste applies only to its own day. Otherwise 0 minutes means no
    // limit, and Compteur.MAX_JOUR covers a whole day in the same unit as (fin - minute) * 60.
    var total = (if (resteDuJour) reste.r else if (jp.minutes == 0) Compteur.MAX_JOUR else jp.minutes) -
      utiliseTotal(plan, reste, u)
    val semaine = reste.semaine
    val dimanche = plan.semaineFin
    // The weekly cap applies only without that day's remaining time and only up to semaineFin.
    if (!resteDuJour && semaine != null && dimanche != null && jour <= dimanche) {
      val utiliseSemaine = c.jours.filterKeys { it <= dimanche }.values.sumOf { utiliseTotal(plan, reste, it) }
      total = minOf(total, semaine - utiliseSemaine)
    }
    val debut = minutes(jp.debut)
    val fin = minutes(jp.fin)
    // The end minute is excluded: with 08:00–20:00, 20:00 is already outside.
    val autorise = minute in debut until fin
    val restant = if (autorise) minOf(total, (fin - minute) * 60) else 0
    val pause = reste.parent || !autorise || (total <= 0 && !reste.pause)
    // The curfew message takes precedence over a parent pause.
    val motif = when {
      !autorise -> "Téléphone autorisé de ${jp.debut} à ${jp.fin}."
      reste.parent -> "Téléphone mis en pause par un parent."
      pause -> plan.motifQuota
      else -> ""
    }
    val plafonds = buildList<Plafond> {
      for ((cat, def) in jp.cats) {
        val effectif = if (resteDuJour) (reste.cats[cat] ?: def) else def
        // Hors jeux libres : l'utilisation des jeux libres pèserait à tort.
        val restant = effectif - utiliseSi(u) { categorie(plan, it, locale) == cat && !libre(plan, jp, it) }
        val (label, ico) = plan.catInfo[cat] ?: (cat to "")
        add(Plafond(cat, ico, label, restant.coerceAtLeast(0), def))
      }
      for ((site, li) in plan.sites) {
        if (li.third == 0) continue   // bloqué = cas traité à part dans fermeture
        val effectif = if (resteDuJour) (reste.sites[site] ?: li.third) else li.third
        val restant = effectif - utiliseSi(u) { plan.sk[it] == site }
        add(Plafond("site:$site", li.second, li.first, restant.coerceAtLeast(0), li.third))
      }
      for ((id, mc) in jp.apps) {
        // Free (-1) and zero entries get no per-app limit.
        if (mc <= 0) continue
        val effectif = if (resteDuJour) (reste.apps[id] ?: mc) else mc
        val nom = plan.an[id] ?: id
        add(Plafond("app:$id", "🎮", nom,
          (effectif - utiliseSi(u) { plan.ak[it] == id }).coerceAtLeast(0), mc))
      }
    }
    val devoirs = jp.devoirs.find { (a, b) ->
      minute >= minutes(a) && minute < minutes(b)
    }?.second
    return Decision(
      perime = false, verrou = pause, motif = motif,
      restant = restant.coerceAtLeast(0), quota = if (resteDuJour) 0 else jp.minutes,
      plafonds = plafonds, devoirsJusqua = devoirs,
    )
  }

  // ---- Verrous de site et d'app ----

  /** Motif de fermeture d'une app interdite, ou null si elle est permise. */
  fun fermeture(
    plan: Plan,
    d: Decision,
    jour: String,
    p: String,
    locale: (String) -> String? = { null },
  ): Fermeture? {
    // A stale decision never closes anything.
    if (d.perime) return null
    val jp = plan.jours.find { it.d == jour } ?: return null
    val manques = d.plafonds.filter { it.restant <= 0 }.map { it.cat }.toSet()
    // Quota de catégorie (masquée par « jeux libres » si besoin).
    val cat = categorie(plan, p, locale)
    if (cat != null && cat in manques && !libre(plan, jp, p)) {
      val (label, ico) = plan.catInfo[cat] ?: (cat to "")
      return Fermeture(
        -1000 - Math.floorMod(cat.hashCode(), 100),
        "Quota $label",
        "$ico $label : ton temps est ecoule pour aujourd'hui.",
      )
    }
    // Quota propre à l'app.
    plan.ak[p]?.takeIf { "app:$it" in manques }?.let { id ->
      val nom = plan.an[id] ?: id
      return Fermeture(-3000, "Temps $nom", "🎮 $nom : ton temps est ecoule pour aujourd'hui.")
    }
    // Site : bloqué net ou quota du domaine épuisé.
    plan.sk[p]?.let { sid ->
      plan.sites[sid]?.let { (nom, ico, base) ->
        when {
          base == 0 -> return Fermeture(-2500, "$nom bloqué", "$ico $nom n'est pas autorisé.")
          "site:$sid" in manques -> return Fermeture(-2501, "Temps $nom",
            "$ico $nom : ton temps est écoulé pour aujourd'hui.")
        }
      }
    }
    // Mode devoirs : bloque les applis de la liste devoirs et les jeux vidéo
    // non classés ni libres.
    d.devoirsJusqua?.let { fin ->
      val estJeu = p in plan.devoirs ||
        (p !in plan.pk && p !in plan.libres && locale(p) in JEU_VIDEO)
      if (estJeu) {
        return Fermeture(-5000, "Mode devoirs", plan.motifDevoirs.replace("%s", fin))
      }
    }
    return null
  }

  private val JEU_VIDEO = setOf("jeu", "video")
}
