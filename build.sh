#!/bin/bash -e
# Maven leaves AAR classes off the class path: put each classes.jar where the POMs look for the jar.
for a in com.google.android.exoplayer:exoplayer-{core,common,extractor}:2.14.2 androidx.test:monitor:1.8.0 androidx.tracing:tracing:1.1.0; do
mvn -q dependency:get -Dtransitive=false -Dartifact=$a:aar
f=~/.m2/repository/$(tr .: // <<<${a%:*})/${a##*:}/$(cut -d: -f2 <<<$a)-${a##*:}
unzip -op $f.aar classes.jar >$f.jar
done
mkdir -p target/r target/classes
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk -F target/r.apk -J target/r
javac -d target/classes target/r/R.java
mvn -B test
