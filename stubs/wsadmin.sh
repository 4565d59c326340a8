#!/bin/sh
# Stand-in for the application server's wsadmin scripting client, which these machines lack; it is
# not the real client. It runs the -f script with python3 and hands it an AdminConfig whose list,
# showAttribute, modify and save read and write the genericJvmArguments attribute of the jvmEntries
# element in this profile's config/cells/*/nodes/*/servers/*/server.xml. Other options are ignored.
while [ $# -gt 0 ]; do
	[ "$1" = -f ] && script=$2
	shift
done
exec python3 - "$(dirname "$0")/.." "$script" <<'PYTHON'
import glob, re, sys
from xml.sax.saxutils import escape, unescape

TAG = re.compile(r'<jvmEntries\b[^>]*>')
ATTR = re.compile(r'genericJvmArguments="([^"]*)"')

def read(path):
    with open(path, newline='') as f:
        return f.read()

class AdminConfig:
    """A JavaVirtualMachine's id is the path of the server.xml that holds its jvmEntries."""
    def __init__(self, profile):
        self.profile = profile
        self.changes = {}

    def list(self, type):
        files = sorted(glob.glob(self.profile + '/config/cells/*/nodes/*/servers/*/server.xml'))
        return '\n'.join(f for f in files if type == 'JavaVirtualMachine' and TAG.search(read(f)))

    def showAttribute(self, jvm, name):
        assert name == 'genericJvmArguments', name
        return unescape(ATTR.search(TAG.search(read(jvm)).group(0)).group(1), {'&quot;': '"'})

    def modify(self, jvm, attributes):
        for name, value in attributes:
            assert name == 'genericJvmArguments', name
            self.changes[jvm] = value

    def save(self):
        for jvm, value in self.changes.items():
            text = read(jvm)
            tag = TAG.search(text)
            attr = 'genericJvmArguments="%s"' % escape(value, {'"': '&quot;'})
            with open(jvm, 'w', newline='') as f:
                f.write(text[:tag.start()] + ATTR.sub(lambda m: attr, tag.group(0), 1) + text[tag.end():])

script = sys.argv[2]
exec(compile(read(script), script, 'exec'), {'AdminConfig': AdminConfig(sys.argv[1])})
PYTHON
