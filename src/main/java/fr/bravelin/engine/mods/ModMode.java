package fr.bravelin.engine.mods;

/**
 * Mode d'admission d'un canal annoncé (mods.portail — modèle canaux-annoncés). Ordonné par SÉVÉRITÉ croissante
 * ({@code ordinal()}) pour que le verdict multi-canaux retienne le mode le PLUS SÉVÈRE :
 *
 * <p>{@link #IGNORER} &lt; {@link #SIGNALER} &lt; {@link #REFUSER}. {@link #IGNORER} = le canal n'est pas jugé
 * (fail-open) ; {@link #SIGNALER} = admis mais signalé ; {@link #REFUSER} = refusé SEULEMENT si
 * {@link ModSocle#refusAutorise} l'autorise (sinon dégradé en SIGNAL).
 */
public enum ModMode {
  /**
   * ModGateArbiter compares modes with compareTo on this declaration order; reordering or
   * inserting constants changes which mode wins.
   */
  IGNORER,
  SIGNALER,
  REFUSER
}
