// Run by gmavenplus-plugin at 'initialize' (see pom.xml). Maven can't use AARs, so:
//  1. unpack every resolved AAR to target/aar/<group>/<artifact>-<version>/ (once),
//  2. point the AAR artifact at its classes.jar and give it a jar handler, so Maven puts it on
//     the compile/test class paths (kotlinc, javac and surefire read project.artifacts),
//  3. run Debian's aapt over the AARs' res/ + the app manifest: R.java for every library
//     package (--extra-packages) and target/aapt/resources.ap_,
//  4. write com/android/tools/test_config.properties for Robolectric.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def prop = { String name, String dflt = null ->   // -Dname=... on the command line wins over the pom
    session.userProperties[name] ?: project.properties[name] ?: dflt
}
def target = new File(project.build.directory)
def pkg = prop('android.package')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def resDirs = []
def packages = new LinkedHashSet<String>()
def libJars = 0
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.baseVersion}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists()) {
        dir.deleteDir()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { e ->
                !e.directory && (e.name in ['classes.jar', 'AndroidManifest.xml', 'R.txt']
                                 || e.name.startsWith('res/') || e.name.startsWith('libs/'))
            }.each { e ->
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                zip.getInputStream(e).withCloseable { f.bytes = it.bytes }
                // aapt2's short form <id name="x"/> is unknown to aapt (1): rewrite it as an <item>
                if (e.name ==~ /res\/values[^\/]*\/[^\/]+\.xml/)
                    f.text = f.text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            }
        }
        stamp.text = a.file.path
    }
    // An AAR's libs/*.jar must be on the class path too: merge them with classes.jar into one jar,
    // as the artifact objects are the only thing that survives Maven's later re-filtering.
    def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
    def jar = new File(dir, 'classes.jar')
    if (libs) {
        jar = new File(dir, 'classes-and-libs.jar')
        if (!jar.exists()) {
            def seen = new HashSet<String>()
            new java.util.zip.ZipOutputStream(jar.newOutputStream()).withCloseable { zos ->
                ([new File(dir, 'classes.jar')] + libs).each { j ->
                    new ZipFile(j).withCloseable { z ->
                        z.entries().findAll { !it.directory && seen.add(it.name) }.each { e ->
                            zos.putNextEntry(new java.util.zip.ZipEntry(e.name))
                            z.getInputStream(e).withCloseable { zos << it }
                            zos.closeEntry()
                        }
                    }
                }
            }
        }
        libJars += libs.size()
    }
    a.file = jar
    a.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) resDirs << res
    def m = new File(dir, 'AndroidManifest.xml')
    if (m.exists()) packages << new groovy.xml.XmlSlurper().parse(m).@package.text()
}

// Manifest for aapt and Robolectric: src/main/AndroidManifest.xml (or a minimal one), plus the
// <application> children of src/test/AndroidManifest.xml (test-only activities).
def aaptDir = new File(target, 'aapt')
aaptDir.mkdirs()
def mainManifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def text = mainManifest.exists() ? mainManifest.text :
    """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${pkg}">
  <application/>
</manifest>
"""
def testManifest = new File(project.basedir, 'src/test/AndroidManifest.xml')
if (testManifest.exists()) {
    def extra = (testManifest.text =~ /(?s)<application[^>]*>(.*)<\/application>/)[0][1]
    text = text.contains('</application>') ? text.replace('</application>', extra + '</application>')
                                            : text.replaceFirst(/<application([^>]*)\/>/, '<application$1>' + extra + '</application>')
}
def manifest = new File(aaptDir, 'AndroidManifest.xml')
manifest.text = text

def run = { List cmd, File log ->
    log.text = cmd.join(' \\\n  ') + '\n\n'
    def proc = cmd.collect { it.toString() }.execute()
    def out = new StringBuffer()
    proc.consumeProcessOutput(out, out)
    def rc = proc.waitFor()
    log << out.toString()
    if (rc != 0) throw new IllegalStateException("${cmd[0]} failed (exit $rc), see ${log}:\n" +
        out.readLines().findAll { !it.contains('ResourceType W') }.join('\n'))
}

// aapt -I: Debian's framework-res.apk is API 29 (aapt can't read android-all 15's resources.arsc).
// Framework attrs newer than API 29 that the AARs use (androidx.core: android:lStar, API 31) go into
// a stub 'android' package built here, with their real ids read from android-all's android.R$attr.
def frameworkRes = new File(prop('android.framework.res', '/usr/share/android-framework-res/framework-res.apk'))
def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }.file
def rAttr = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
def LAST_API29_ATTR = 0x01010606
def newerAttrs = new TreeMap<String, Integer>()
(resDirs + [new File(project.basedir, 'src/main/res')]).findAll { it.directory }.each { r ->
    r.eachFileRecurse { f ->
        if (f.name.endsWith('.xml')) (f.text =~ /android:([A-Za-z_]+)/).each { m ->
            try { def id = rAttr.getField(m[1]).getInt(null); if (id > LAST_API29_ATTR) newerAttrs[m[1]] = id }
            catch (NoSuchFieldException ignored) { }
        }
    }
}
def includes = ['-I', frameworkRes.path]
if (newerAttrs) {
    def stub = new File(aaptDir, 'framework-stub')
    stub.deleteDir()
    new File(stub, 'res/values').mkdirs()
    new File(stub, 'AndroidManifest.xml').text = '<manifest package="android"/>\n'
    new File(stub, 'res/values/attrs.xml').text = '<resources>\n' + newerAttrs.collect { n, id ->
        "  <attr name=\"$n\"/>\n  <public type=\"attr\" name=\"$n\" id=\"${String.format('0x%08x', id)}\"/>\n" }.join('') + '</resources>\n'
    def stubApk = new File(aaptDir, 'framework-stub.apk')
    run(['aapt', 'package', '-f', '-x', '-M', new File(stub, 'AndroidManifest.xml'), '-S', new File(stub, 'res'),
         '-F', stubApk], new File(aaptDir, 'framework-stub.log'))
    includes += ['-I', stubApk.path]
}

def gen = new File(target, 'generated-sources/aapt')
gen.deleteDir()
gen.mkdirs()
def apk = new File(aaptDir, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path] + includes +
          ['-J', gen.path, '-F', apk.path, '--min-sdk-version', prop('android.minSdk', '21'),
           '--target-sdk-version', prop('android.targetSdk', '35')]
def appRes = new File(project.basedir, 'src/main/res')
if (appRes.directory) cmd += ['-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
def extraPackages = packages.findAll { it && it != pkg }
if (extraPackages) cmd += ['--extra-packages', extraPackages.join(':')]
run(cmd, new File(aaptDir, 'aapt.log'))
// The project commits its own R.java for its package (fixed ids): keep that one only.
def ownR = pkg.replace('.', '/') + '/R.java'
if (new File(project.build.sourceDirectory, ownR).exists() && new File(gen, ownR).delete())
    log.info("android-aars: using the committed ${ownR}, not aapt's")
project.addCompileSourceRoot(gen.path)
// Stand-ins (stubs/): the ad SDK is built with the app, the server and the start runner with the tests.
project.addCompileSourceRoot(new File(project.basedir, 'stubs/levelplay').path)
['stubs/server', 'start'].each { project.addTestCompileSourceRoot(new File(project.basedir, it).path) }

new File(prop('test.tmpdir', System.getProperty('java.io.tmpdir'))).mkdirs()   // surefire's java.io.tmpdir
def tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_custom_package=${pkg}
"""
log.info("android-aars: ${project.artifacts.count { it.file?.parentFile?.path?.startsWith(target.path) }} AARs (+${libJars} libs/*.jar) on the class path, " +
         "${resDirs.size()} res dirs, R for ${extraPackages.size()} library packages")
