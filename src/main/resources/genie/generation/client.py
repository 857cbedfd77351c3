#!/usr/bin/env python3
"""Calls an exposed method of the service through bin/client and prints the JSON answer.

Usage: python3 client.py SERVER METHOD [ARGUMENT...]

SERVER is 1..5. METHOD is a global method's name, or Class_method for a class's method, as
manifest.json lists them. Each ARGUMENT is a JSON value, given in the order of the method's
parameters; an instance method takes the object's id first, as its "this".
"""

import json
import os
import subprocess
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


def method_parameters(manifest):
    """Maps each exposed method's name, as bin/client knows it, to its parameter names."""
    methods = {}
    for method in manifest["globalMethods"]:
        methods[method["name"]] = method["parameters"]
    for cls in manifest["classes"]:
        for method in cls["instanceMethods"]:
            methods[cls["name"] + "_" + method["name"]] = ["this"] + method["parameters"]
        for method in cls["staticMethods"]:
            methods[cls["name"] + "_" + method["name"]] = method["parameters"]
    return methods


def main():
    if len(sys.argv) < 3:
        sys.exit(__doc__)
    server, name, arguments = sys.argv[1], sys.argv[2], sys.argv[3:]
    with open(os.path.join(HERE, "manifest.json")) as f:
        methods = method_parameters(json.load(f))
    if name not in methods:
        sys.exit("unknown method %s; the methods are: %s" % (name, ", ".join(sorted(methods))))
    parameters = methods[name]
    if len(arguments) != len(parameters):
        sys.exit("%s takes %d arguments (%s), got %d"
                 % (name, len(parameters), ", ".join(parameters), len(arguments)))
    request = {"name": name,
               "params": {p: json.loads(a) for p, a in zip(parameters, arguments)}}
    result = subprocess.run([os.path.join(HERE, "bin", "client"), server],
                            input=json.dumps(request), stdout=subprocess.PIPE,
                            universal_newlines=True)
    sys.stdout.write(result.stdout)
    sys.exit(result.returncode)


if __name__ == "__main__":
    main()
