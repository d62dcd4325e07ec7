// Stand-in de l'API Paper/Bukkit (org.bukkit.attribute.AttributeInstance), pas la vraie : la valeur
// d'un attribut d'une entité, sans modificateurs.
package org.bukkit.attribute;

public final class AttributeInstance {
    private volatile double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.baseValue = attribute.defaut();
    }

    public void setBaseValue(double value) {
        baseValue = value;
    }

    public double getValue() {
        return baseValue;
    }
}
