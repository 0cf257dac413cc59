// Stand-in for the Firebase Realtime Database client (data kept in memory in this process):
// marks a bean whose unknown database properties are ignored when it is read (the stand-in's
// mapper ignores them for every class).

package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
